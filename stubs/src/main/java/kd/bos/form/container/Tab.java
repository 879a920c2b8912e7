// Stands in for the ERP platform's tab control: keeps the active tab.
package kd.bos.form.container;

public class Tab {

    private String currentTab;

    public void activeTab(String key) {
        this.currentTab = key;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
