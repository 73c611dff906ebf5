/*
 * A guide whose getId is the guide_exercise_section_iv view, which is also its preference key.
 */
package com.raltetec.exerciseshelper.ui.guide;

import com.raltetec.exerciseshelper.R;

public class ExerciseSectionGuidePage extends BaseGuidePage {
    @Override
    public int getId() {
        return R.id.guide_exercise_section_iv;
    }
}
