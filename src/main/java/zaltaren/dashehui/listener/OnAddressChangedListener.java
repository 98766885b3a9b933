/*
 * Lets a screen reload addresses or return a chosen address intent.
 */
package zaltaren.dashehui.listener;

import android.content.Intent;

/**
 * 地址列表变化与选择结果回调
 */
public interface OnAddressChangedListener {

    void refreshAddress();

    void setAddressResult(Intent intent);
}
