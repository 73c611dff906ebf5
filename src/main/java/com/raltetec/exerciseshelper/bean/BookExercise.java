/*
 * Empty class with no fields or methods of its own.
 */
package com.raltetec.exerciseshelper.bean;

public class BookExercise {

}
