/*
 * Turns exercise data into display text and views, keyed by the question type string: "3" is
 * fill-in-the-blank, "2" is true/false and "1" is multiple choice, per the code's own comments.
 * getTitle and getAnswer return strings. fillExtendView inflates one row per choice into a given
 * layout and passes each choice picture to the image loader with a MyImageShowSrcListener.
 */
package com.raltetec.exerciseshelper.ui.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltetec.exerciseshelper.R;
import com.raltetec.exerciseshelper.app.GlobalVars;
import com.raltetec.exerciseshelper.bean.ExerciseDetail;
import com.raltetec.exerciseshelper.bean.ExerciseExtend;
import com.raltetec.exerciseshelper.ui.listener.MyImageShowSrcListener;

import java.util.List;

import raltetec.framework.tools.StringUtil;

public class ExerciseHelper {
	/** 获取标题 */
	public static String getTitle(String title, String question_types) {
		if (StringUtil.isEquals(question_types, "3")) {
			title = fillInTheBlankReplace(title);
		}
		return title;
	}
	
	/** 获取答案显示 */
	public static String getAnswer(ExerciseDetail exerciseDetail) {
		
		String answer = exerciseDetail.getAnswer();
		List<ExerciseExtend> exercise_extend = exerciseDetail.getExercise_extend();
		// Because && binds tighter than ||, the branch runs when there are extends or a non-empty
		// answer. Otherwise the raw answer is returned, which may be null or empty.
		if (exercise_extend != null && exercise_extend.size() != 0 || !TextUtils.isEmpty(answer)) {
			// 判断题的答案文字
			if (StringUtil.isEquals(exerciseDetail.getQuestion_types(), "2")) {
				// Any answer other than "1", including null, is shown as wrong.
				if (StringUtil.isEquals(answer, "1")) {
					answer = "正确";
				} else {
					answer = "错误";
				}
			} else if (StringUtil.isEquals(exerciseDetail.getQuestion_types(), "3")) {
				// 填空题的答案
				exercise_extend = exerciseDetail.getExercise_extend();
				if (exercise_extend !=null && exercise_extend.size() > 0) {
					answer = "";
					// Values are joined with 、, so extends with values "A" and "B" give "A、B". An
					// empty extend list keeps the original answer.
					for (int i = 0; i < exercise_extend.size(); i++) {
						ExerciseExtend exerciseExtend = exercise_extend.get(i);
						// 设置多个答案直间的分隔符
						answer += i == 0?"":"、";
						answer += exerciseExtend.getValue();
					}
				}
			}
		}
		return answer;
	}
	
	/** 填空题的##替换为下划线 */
	public static String fillInTheBlankReplace(String str) {
		// Every occurrence is replaced, so "1+1=##" becomes "1+1=____".
		return str.replace("##", "____");
	}
	
	/** 填充选择题的选项视图 */
	public static void fillExtendView(Context context, ExerciseDetail exerciseDetail, LinearLayout topic_stem_extends_ll) {
		if (!StringUtil.isEquals(exerciseDetail.getQuestion_types(), "1")) {
			return;
		}
		
		if (exerciseDetail.getExercise_extend() == null || exerciseDetail.getExercise_extend().size() == 0) {
			return;
		}
		// Display image options apply to each image in list
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnFail(R.drawable.banner_default);// 加载失败显示图片
		builder.showStubImage(R.drawable.banner_default);// 在ImageView加载过程中显示图片

		// Rows are appended without removing existing children, so a second call on the same
		// layout adds the rows again.
		topic_stem_extends_ll.setVisibility(View.VISIBLE);
		
		List<ExerciseExtend> exerciseExtendList = exerciseDetail.getExercise_extend();
		for (ExerciseExtend exerciseExtend: exerciseExtendList) {
			View view = LayoutInflater.from(context).inflate(R.layout.view_exercise_extends, null);
			topic_stem_extends_ll.addView(view);
			TextView name_textview = (TextView) view.findViewById(R.id.name_textview);
			TextView value_textview = (TextView) view.findViewById(R.id.value_textview);
			ImageView pic_iv = (ImageView) view.findViewById(R.id.pic_iv);
			// Each picture takes the full screen width, and its height wraps its content.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					GlobalVars.screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			pic_iv.setLayoutParams(layoutParams);
			
			name_textview.setText(exerciseExtend.getName());
			

			value_textview.setText(exerciseExtend.getValue());
			String image = exerciseExtend.getValuePic();
			// 显示图片
			if (!StringUtil.isEmpty(image)) {
				pic_iv.setVisibility(View.VISIBLE);
				System.out.println("de image["+exerciseExtend.getValuePic()+"]");
				// Loading is asynchronous. The listener shows the stub image, then the bitmap or
				// the failure image. Because the last argument is true, tapping the picture opens
				// the full-size viewer.
				ImageLoader.getInstance().loadImage(image, new MyImageShowSrcListener(builder.build(), image, pic_iv, GlobalVars.screenWidth, true));
			}
		}
	}
	
}
