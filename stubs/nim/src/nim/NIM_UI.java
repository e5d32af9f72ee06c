/*
 * Stand-in game library (Nim): the settings panel the launcher shows in its Game view, and the
 * checks it runs before connecting.
 */
package nim;

import client.FieldValidator;
import client.Room_SettingFile;
import client.SettingFile;
import client.UI;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class NIM_UI implements UI {
    private final NIM_SettingFile setting = new NIM_SettingFile();
    private final JPanel panel = new JPanel(new GridLayout(0, 2, 8, 6));
    private final JTextField account = new JTextField();
    private final JPasswordField password = new JPasswordField();
    private final JTextField ip = new JTextField();
    private final JCheckBox localServer = new JCheckBox("Local server");
    private final JComboBox<SettingFile.STARTMODE> startMode = new JComboBox<>(SettingFile.STARTMODE.values());
    private final JComboBox<SettingFile.ROOMTYPE> roomType = new JComboBox<>(SettingFile.ROOMTYPE.values());
    private final JTextField searchPath = new JTextField();
    private final JTextField arg = new JTextField();
    private final JTextField repeatTime = new JTextField();
    private final JComboBox<SettingFile.OPENINGMODE> openingMode = new JComboBox<>(SettingFile.OPENINGMODE.values());
    private final JTextField timePerOpening = new JTextField();

    public NIM_UI() {
        setting.ui = this;
        add("Account", account);
        add("Password", password);
        add("Server IP", ip);
        add("", localServer);
        add("Start mode", startMode);
        add("Room type", roomType);
        add("Program path", searchPath);
        add("Program arguments", arg);
        add("Number of games", repeatTime);
        add("Opening mode", openingMode);
        add("Games per opening", timePerOpening);
    }

    private void add(String label, Component field) {
        panel.add(new JLabel(label));
        panel.add(field);
    }

    @Override
    public JPanel getUIPanel() {
        return panel;
    }

    /** The errors of the fields, one a line; empty when every field is fine. */
    @Override
    public String checkAllDone(Room_SettingFile roomSetting) {
        List<Optional<String>> errors = new ArrayList<>();
        errors.add(FieldValidator.requireNonEmpty(account.getText(), "Account is empty."));
        errors.add(FieldValidator.requireNonEmpty(new String(password.getPassword()), "Password is empty."));
        if (!localServer.isSelected())
            errors.add(FieldValidator.requireNonEmpty(ip.getText(), "Server IP is empty."));
        errors.add(FieldValidator.requireExecutableFile(searchPath.getText(), "Program path is empty.",
                "Program path is not a file.", "Program is not executable."));
        if (roomType.getSelectedItem() == SettingFile.ROOMTYPE.OPENING)
            errors.add(FieldValidator.requirePositiveIntField(timePerOpening.getText(), "Games per opening is empty.",
                    "Games per opening is not a number.", "Games per opening is 0.", "Games per opening is too large."));
        else
            errors.add(FieldValidator.requirePositiveIntField(repeatTime.getText(), "Number of games is empty.",
                    "Number of games is not a number.", "Number of games is 0.", "Number of games is too large."));
        StringBuilder result = new StringBuilder();
        for (Optional<String> error : errors)
            error.ifPresent(e -> result.append(e).append(System.lineSeparator()));
        return result.toString();
    }

    @Override
    public SettingFile getSetting() {
        return setting;
    }

    @Override
    public Component[] getTabOrder(JButton okBtn) {
        return new Component[] {account, password, ip, localServer, startMode, roomType, searchPath, arg,
                repeatTime, openingMode, timePerOpening, okBtn};
    }

    void showSetting(NIM_SettingFile s) {
        account.setText(s.account);
        password.setText(s.password);
        ip.setText(s.ip);
        localServer.setSelected(s.localServer);
        startMode.setSelectedItem(s.startMode);
        roomType.setSelectedItem(s.roomType);
        searchPath.setText(s.searchPath);
        arg.setText(s.arg);
        repeatTime.setText(String.valueOf(s.repeatTime));
        openingMode.setSelectedItem(s.openingMode);
        timePerOpening.setText(String.valueOf(s.timePerOpening));
    }

    /** Called after checkAllDone passed, so the number fields hold numbers. */
    void takeSetting(NIM_SettingFile s) {
        s.account = account.getText();
        s.password = new String(password.getPassword());
        s.ip = ip.getText();
        s.localServer = localServer.isSelected();
        s.startMode = (SettingFile.STARTMODE) startMode.getSelectedItem();
        s.roomType = (SettingFile.ROOMTYPE) roomType.getSelectedItem();
        s.searchPath = searchPath.getText();
        s.arg = arg.getText();
        s.repeatTime = parseOr(repeatTime.getText(), s.repeatTime);
        s.openingMode = (SettingFile.OPENINGMODE) openingMode.getSelectedItem();
        s.timePerOpening = parseOr(timePerOpening.getText(), s.timePerOpening);
    }

    private static int parseOr(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
