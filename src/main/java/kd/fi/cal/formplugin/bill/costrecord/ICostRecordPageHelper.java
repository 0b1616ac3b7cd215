/*
 * Describes what a cost record list page type supplies: caption, permitted orgs, default filter,
 * and the buttons and columns to hide.
 */
package kd.fi.cal.formplugin.bill.costrecord;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 成本记录列表的页面类型（列表参数 pagetype）：标题、权限组织、默认过滤、隐藏的按钮与列
 */
public interface ICostRecordPageHelper {

    /** 列表标题，null 时保持原标题 */
    String getCaption();

    /** 当前用户有权限的核算组织，null 表示全部组织 */
    List<Long> getAllPermOrgs();

    /** 按成本账簿的默认列表过滤 */
    QFilter getDefaultListFilter(List<Long> costAccountIds);

    /**
     * Keys of toolbar buttons to hide; an empty array hides none.
     */
    String[] getHideButtonNames();

    /**
     * Keys of list columns to hide; an empty array hides none.
     */
    String[] getHideColNames();
}
