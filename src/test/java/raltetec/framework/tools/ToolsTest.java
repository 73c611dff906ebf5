/*
 * Three independent tests call the tools' static methods with fixed inputs and assert the exact
 * outputs. They share no state, so their order does not matter.
 */
package raltetec.framework.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.raltetec.exerciseshelper.bean.Directory;
import com.raltetec.exerciseshelper.bean.Exercise;

/** The rules every screen rests on: JSON to beans, string checks, MD5 and DESede. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void jsonFillsBeansWithNestedListsAndCoercesTypes() throws Exception {
		// The first element gives catalog_id as the string "7" for an int field, adds a key the
		// bean lacks and nests a child_list, while the second element sets child_list to JSON
		// null.
		JSONArray array = new JSONArray("[{\"catalog_id\":\"7\",\"catalog_name\":\"第一章\",\"unknown\":1,"
				+ "\"child_list\":[{\"catalog_id\":71,\"catalog_name\":\"1.1\"},{\"catalog_id\":72,\"catalog_name\":\"1.2\"}]},"
				+ "{\"catalog_id\":8,\"catalog_name\":\"第二章\",\"child_list\":null}]");
		List<Directory> list = JSONUtils.listfromJson(array, Directory.class);
		assertEquals(2, list.size());
		assertEquals(7, list.get(0).getCatalog_id());
		assertEquals(72, list.get(0).getChild_list().get(1).getCatalog_id());
		assertEquals("1.2", list.get(0).getChild_list().get(1).getCatalog_name());
		// A JSON null for the list leaves the field null, not an empty list.
		assertNull(list.get(1).getChild_list());
		// Adding to the result shows the returned list can be modified.
		list.add(0, new Directory());
		assertEquals(3, list.size());

		Exercise exercise = JSONUtils.fromJson("{\"exercises_id\":5,\"question_types\":3,\"video_id\":null}", Exercise.class);
		assertEquals(5, exercise.getExercises_id());
		// The JSON number 3 lands in the String field as its text, "3".
		assertEquals("3", exercise.getQuestion_types());
		assertNull(exercise.getVideo_id());

		// Text that is not JSON gives null instead of throwing, and array elements that are not
		// objects are skipped, so [1,2] gives an empty list.
		assertNull(JSONUtils.fromJson("not json", Exercise.class));
		assertEquals(0, JSONUtils.listfromJson(new JSONArray("[1,2]"), Directory.class).size());
	}

	@Test
	public void stringChecks() {
		assertTrue(StringUtil.isMobileNO("13812345678"));
		assertTrue(StringUtil.isMobileNO("19912345678"));
		// A second digit of 2 fails while 3 and 9 pass, and 10 digits, 12 digits, a letter or null
		// also fail.
		assertFalse(StringUtil.isMobileNO("12812345678"));
		assertFalse(StringUtil.isMobileNO("1381234567"));
		assertFalse(StringUtil.isMobileNO("138123456789"));
		assertFalse(StringUtil.isMobileNO("1381234567a"));
		assertFalse(StringUtil.isMobileNO(null));

		assertTrue(StringUtil.isEquals(null, null));
		// Two nulls count as equal, but null and a string do not.
		assertFalse(StringUtil.isEquals(null, "0"));
		assertTrue(StringUtil.isEmpty(""));
		assertTrue(StringUtil.checkEmail("a.b@example.com"));
		// An address whose part after the @ has no dot is rejected.
		assertFalse(StringUtil.checkEmail("a.b@example"));
	}

	@Test
	public void md5IsStandardAndDesedeRoundTrips() {
		// These are the known MD5 digests of "" and "abc", so matching them shows the output is
		// lowercase 32-character hex.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", EncryptMD5.getMD5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptMD5.getMD5("abc"));
		// bytes under 0x10 keep their leading zero
		assertEquals("0cc175b9c0f1b6a831c399e269772661", EncryptMD5.getMD5("a"));

		String secret = EncryptMD5.encrypt("作业 answer 42");
		// The ciphertext must differ from the input, and decrypting it must restore the mixed
		// Chinese, ASCII and digit text exactly.
		assertFalse("作业 answer 42".equals(secret));
		assertEquals("作业 answer 42", EncryptMD5.decrypt(secret));
		assertEquals("", EncryptMD5.decrypt(null));
	}
}
