/*
 * Chinese texts in the same order as DefaultStrings, so one index picks the same message in either
 * language. Slots 3 and 8 are empty in both.
 */
package com.wiyun.offer.locale;

/**
 * Chinese texts, by the index Strings.get takes.
 */
public class ChineseStrings {

    /**
     * Format slots keep their %s and %d in the same order as the English ones, since a single
     * argument list fills either.
     */
    public static final String[] TEXTS = {
        "网络错误，请稍后再试", // 0: a request failed
        "免费赚取%s", // 1: wall title, with the coin name
        "返回", // 2
        "",
        "没有找到SD卡，请插入SD卡", // 4
        "SD卡正被USB共享，请关闭USB存储", // 5
        "下载失败", // 6
        "另一个任务正在下载，请稍候", // 7
        "",
        "加载任务失败", // 9
        "今天的下载次数已达上限", // 10
        "WiGame金币", // 11: coin name in wigame mode
        "开始下载", // 12: followed by the offer name
        "正在下载", // 13: notification, followed by the offer name
        "获取任务设置失败", // 14
        " +", // 15: banner reward, before the bonus
        "奖励", // 16: banner reward, first part
        "免费获取", // 17: popup button
        "%s：%d", // 18: coin name and count
    };
}
