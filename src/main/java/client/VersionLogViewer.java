/*
 * Shows a Markdown text file in a read-only window. The file is read as UTF-8 and converted to
 * HTML with the CommonMark parser and renderer. The result is displayed in an HTML editor pane
 * whose body and headings use one font family in several sizes. Nothing is shown if reading fails.
 * The window takes the file's name as its title and is placed over the parent frame unless that
 * frame is minimized.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class VersionLogViewer {
    private String filePath;
    private JFrame parent;

    public VersionLogViewer(String _filePath, JFrame _parent) {
        this.filePath = _filePath;
        this.parent = _parent;
    }

    public void show() {
        String text = readFile();
        // The read error is already logged; there is nothing to show.
        if (text == null) return;
        Parser parser = Parser.builder().build();
        Node document = parser.parse(text);
        HtmlRenderer renderer = HtmlRenderer.builder().build();
        String html = renderer.render(document);

        JEditorPane jEditorPane = new JEditorPane();
        jEditorPane.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(jEditorPane);
        HTMLEditorKit kit = new HTMLEditorKit();
        jEditorPane.setEditorKit(kit);
        // getStyleSheet returns the style sheet shared by HTMLEditorKit instances in the
        // application, so these rules also reach other HTML panes and are added again on each call
        // to show.
        StyleSheet styleSheet = kit.getStyleSheet();
        Font font = new Font("Microsoft JhengHei", Font.PLAIN, 17);
        // Sizes grow from the 17 pt base: body 17, h5 19, h3 21, h1 23; other heading levels keep
        // the kit's defaults.
        styleSheet.addRule("body { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; }");
        styleSheet.addRule("h5 { font-family: " + font.getFamily() + "; font-size: " + (font.getSize()+2) + "pt; }");
        styleSheet.addRule("h3 { font-family: " + font.getFamily() + "; font-size: " + (font.getSize()+4) + "pt; }");
        styleSheet.addRule("h1 { font-family: " + font.getFamily() + "; font-size: " + (font.getSize()+6) + "pt; }");
        Document doc = kit.createDefaultDocument();
        jEditorPane.setDocument(doc);
        jEditorPane.setText(html);

        JFrame frame = new JFrame(new File(this.filePath).getName());
        frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setSize(new Dimension(550, 700));
        // Passing null centers the window on the screen when the parent is minimized.
        frame.setLocationRelativeTo(this.parent.getState()==Frame.ICONIFIED ? null : this.parent);
        frame.setVisible(true);
        // Moving the caret to 0 after the frame is visible scrolls the view back to the top of the
        // text.
        jEditorPane.setCaretPosition(0);
    }

    private String readFile() {
        try {
            // The whole file is loaded at once; on an IOException the error is logged and null
            // tells show to display nothing.
            byte[] encoded = Files.readAllBytes(Paths.get(filePath));
            return new String(encoded, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Message.printError("# ERROR: READ FILE ERROR");
            Message.printError(ExceptionUtils.getStackTrace(e));
            return null;
        }
    }
}
