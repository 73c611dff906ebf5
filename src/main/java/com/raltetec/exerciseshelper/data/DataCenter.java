/*
 * Keeps one process-wide directory list in a static field: callers set it once and later read back
 * the same reference, with no copying or locking.
 */
package com.raltetec.exerciseshelper.data;

import com.raltetec.exerciseshelper.bean.Directory;

import java.util.List;

public class DataCenter {

    private static List<Directory> directoryList;

    public static List<Directory> getDirectoryList() {
        return directoryList;
    }

    public static void setDirectoryList(List<Directory> directoryList) {
        DataCenter.directoryList = directoryList;
    }
}
