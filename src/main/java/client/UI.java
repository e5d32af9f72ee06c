/*
 * Declares what a settings panel supplies: its Swing panel, a String check of its settings against
 * a room setting, its SettingFile, a tab order given the OK button, and an optional hook that does
 * nothing by default.
 */
package client;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;

public interface UI {
/*===================================================
**                     Show UI
**=================================================*/
    public JPanel getUIPanel();

/*===================================================
**                   check settings
**=================================================*/
    public String checkAllDone(Room_SettingFile roomSetting);
    public SettingFile getSetting();
    public Component[] getTabOrder(JButton okBtn);
    public default void afterInitSettings() {};

}
