package com.raltetec.exerciseshelper.bean;

/**
 * 交易记录（充值记录和消费记录）的基类
 */
public class HistoryRecord {
}
