// Stand-in for the Baidu location SDK's options, with the setters MainActivity calls. The
// stand-in client always asks the platform GPS provider, so the options change nothing.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    public void setCoorType(String type) {}

    public void setIsNeedAddress(boolean need) {}

    public void setOpenGps(boolean open) {}

    public void setLocationNotify(boolean notify) {}

    public void setIsNeedLocationDescribe(boolean need) {}

    public void setEnableSimulateGps(boolean enable) {}

    public void setIsNeedLocationPoiList(boolean need) {}

    public void setLocationMode(LocationMode mode) {}
}
