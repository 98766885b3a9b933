/*
 * Tells a listener that a cart item's quantity changed.
 */
package zaltaren.dashehui.listener;

/**
 * 购物车商品数量变化回调
 */
public interface OnCartChangedListener {

    void onItemAmountChanged();
}
