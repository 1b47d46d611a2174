package com.obronor.lib.listener;

/**
 * A panel reports a picked item, or a change or preview of one.
 */
public interface ItemListener {
    void onItemSelected(Object item);

    /**
     * Either argument may be null, as from a "None" cell.
     */
    void onItemChanged(Object item, Object data);
}
