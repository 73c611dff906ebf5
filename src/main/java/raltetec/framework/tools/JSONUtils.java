/*
 * Wraps one shared Gson instance to turn JSON text, or an org.json array, into objects. Parse
 * errors are swallowed and become null or an empty list.
 */
package raltetec.framework.tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * JSON转实体类：JSON的键名即字段名（如 book_id、child_list），未知的键忽略，缺少的键保留字段默认值，
 * 数字与字符串可以互相转换，List&lt;X&gt;字段按泛型类型转换。转换失败时不抛异常。
 */
public class JSONUtils {
	/**
	 * One instance is reused; Gson instances are thread-safe.
	 */
	private static final Gson gson = new Gson();

	/**
	 * @return 转换后的对象，失败时返回null
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		try {
			// Keys map to fields by name, and a null json string yields null.
			return gson.fromJson(json, clazz);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return 可修改的列表，失败时返回空列表
	 */
	public static <T> List<T> listfromJson(JSONArray array, Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		if (array == null) {
			return result;
		}
		try {
			List<T> list = gson.fromJson(array.toString(),
					TypeToken.getParameterized(List.class, clazz).getType());
			if (list != null) {
				// Copying into a fresh ArrayList gives a mutable result whatever list Gson built;
				// a JSON null gives an empty list.
				result.addAll(list);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return result;
	}
}
