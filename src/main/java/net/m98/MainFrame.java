/*
 * Shows a settings window of labeled inputs and, on save, stores them as one line and starts an
 * update. save joins the eight values with apostrophes in the order the rows are added, writing
 * empty text fields as null and check boxes as true or false. It then hides the window and, on a
 * new thread, reloads the parameters from what was just written before running the update, so the
 * write must come first.
 */
package net.m98;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class MainFrame extends JFrame {

    private final JTextField par = new JTextField(25);
    private final JTextField siteUrl = new JTextField(25);
    private final JTextField dir = new JTextField(25);
    private final JTextField launcher = new JTextField(25);
    private final JCheckBox isZip = new JCheckBox();
    private final JCheckBox isStart = new JCheckBox();
    private final JTextField zipStart = new JTextField(25);
    private final JTextField zipFolder = new JTextField(25);

    public MainFrame() {
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle("Настройки обновления");
        // Zero rows with two columns lets rows grow as needed, so each label sits beside the input
        // added right after it.
        setLayout(new GridLayout(0, 2, 5, 5));
        add(new JLabel("Параметры запуска"));
        add(par);
        add(new JLabel("Адрес сайта (с / в конце)"));
        add(siteUrl);
        add(new JLabel("Папка в домашнем каталоге"));
        add(dir);
        add(new JLabel("Имя файла на сайте"));
        add(launcher);
        add(new JLabel("Распаковать zip"));
        add(isZip);
        add(new JLabel("Запустить после обновления"));
        add(isStart);
        add(new JLabel("Файл запуска в архиве"));
        add(zipStart);
        add(new JLabel("Папка распаковки"));
        add(zipFolder);
        JButton save = new JButton("Сохранить");
        save.addActionListener(e -> save());
        add(save);
        pack();
        setLocationRelativeTo(null);
    }

    private void save() {
        // For example, an empty first field, app, first.bin, both boxes clear, run.sh and out give
        // null'<site>'app'first.bin'false'false'run.sh'out.
        Config.writeCfg(String.join("'", value(par), value(siteUrl), value(dir), value(launcher),
                String.valueOf(isZip.isSelected()), String.valueOf(isStart.isSelected()),
                value(zipStart), value(zipFolder)));
        setVisible(false);
        new Thread(() -> {
            Config.loadParams();
            Main.update();
        }).start();
    }

    private static String value(JTextField field) {
        return field.getText().isEmpty() ? "null" : field.getText();
    }
}
