/*
 * Holds one bottom menu tab (its id, title, icon resource and type) plus active, selected and
 * position state that callers change through setters.
 */
package dk.dalretec.customers.vd.core.model;

public class BottomMenuItem {
    private boolean active = false;
    private String tabId;
    private String title;
    private int icon;
    private BottomMenuType bottomMenuType;
    /**
     * Items keep Integer.MAX_VALUE until setIndex is called, except that the constructor starts a
     * MORE item at 4.
     */
    private int index = Integer.MAX_VALUE;
    private boolean isSelected=false;

    public BottomMenuItem(String tabId, String title, int icon, BottomMenuType bottomMenuType) {
        this.tabId = tabId;
        this.title = title;
        this.icon = icon;
        this.bottomMenuType = bottomMenuType;
        if(bottomMenuType == BottomMenuType.MORE) {
            this.index= 4;
        }
    }

    public String getTabId() {
        return tabId;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public BottomMenuType getBottomMenuType() {
        return bottomMenuType;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * MORE is the only type that gets a fixed starting index in the constructor.
     */
    public enum BottomMenuType {
        MAP, LIST, P4LIST, ACTIVITY, MORE
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }



    /**
     * Lists every field with its current value.
     */
    @Override
    public String toString() {
        return "BottomMenuItem{" +
                "active=" + active +
                ", tabId='" + tabId + '\'' +
                ", title='" + title + '\'' +
                ", icon=" + icon +
                ", bottomMenuType=" + bottomMenuType +
                ", index=" + index +
                ", isSelected=" + isSelected +
                '}';
    }
}
