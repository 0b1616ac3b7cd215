/*
 * A base form plugin that wires the scheme entry grid to QuerySchemeHolder. After data binding it
 * fills the scheme list and applies the default scheme. A row click applies that row's scheme.
 * Successful scheme operations are routed to the holder. Each event creates a fresh holder over
 * the current view, so the plugin keeps no holder state, and subclasses override the two empty
 * hooks to reload data.
 */
package kd.fi.cal.formplugin.queryscheme;

import java.util.EventObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 带查询方案的界面插件基类：方案分录（scheme_entry）列出当前用户的查询方案，点选一行即应用该方案；
 * 操作 savescheme、deletescheme、addscheme、resetscheme 保存、删除、新增、重置方案。
 * 子类在 afterSelScheme、afterAddScheme 中按方案重新取数。
 */
public class SchemeSettingPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String SCHEME_ENTRY = "scheme_entry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid schemeGrid = this.getControl(SCHEME_ENTRY);
        // Without this registration, entryRowClick is never called.
        schemeGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
        holder.initSchemesList();
        holder.setDefaultScheme();
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        new QuerySchemeHolder(this.getView()).setScheme(e.getRow());
        // The scheme is applied before the hook, so an overriding subclass queries with the
        // selected conditions.
        this.afterSelScheme();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A failed operation stops here, so the holder acts only on operations that succeeded.
        if (!e.getOperationResult().isSuccess()) {
            return;
        }
        QuerySchemeHolder holder = new QuerySchemeHolder(this.getView());
        String key = e.getOperateKey();
        if ("savescheme".equals(key)) {
            try {
                holder.saveScheme();
            } catch (KDBizException ex) {
                // Only savescheme catches business exceptions, showing the message as an error
                // notification instead of propagating it.
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if ("deletescheme".equals(key)) {
            holder.deleteScheme();
        } else if ("addscheme".equals(key)) {
            holder.addScheme();
            // The hook runs after the holder has added the scheme, so subclasses reload against
            // the restored initial conditions.
            this.afterAddScheme();
        } else if ("resetscheme".equals(key)) {
            holder.resetScheme();
        }
    }

    /**
     * 应用了选中的方案之后
     */
    protected void afterSelScheme() {
    }

    /**
     * 新增方案（界面恢复为初始条件）之后
     */
    protected void afterAddScheme() {
    }
}
