/*
 * Asks the host to switch to the market page.
 */
package zaltaren.dashehui.listener;

/**
 * 首页跳转到超市页
 */
public interface ToMarketListener {

    void toMarket();
}
