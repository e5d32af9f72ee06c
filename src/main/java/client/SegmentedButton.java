package client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * SegmentedButton — 多選一分段切換按鈕（Segmented Control）。
 *
 * <h3>外觀</h3>
 * <pre>
 * ┌────────┬────────┬────────┐
 * │ Option1│ Option2│ Option3│
 * └────────┴────────┴────────┘
 *     ↑        ↑        ↑
 *  端點圓角   無       端點圓角
 * </pre>
 *
 * <h3>使用方式</h3>
 * <pre>
 * SegmentedButton sb = new SegmentedButton("Arrow", "Text");
 * sb.addChangeListener(e -> {
 *     int idx = sb.getSelectedIndex();
 *     // 0 = "Arrow", 1 = "Text"
 * });
 * sb.setSelectedIndex(1); // 以程式設定
 * </pre>
 *
 * <h3>ChangeEvent</h3>
 * <ul>
 *   <li>觸發於使用者點擊不同分段後</li>
 *   <li>{@code getSource()} 回傳本元件，可呼叫 {@link #getSelectedIndex()} 取得結果</li>
 * </ul>
 */
public class SegmentedButton extends JPanel {

    // ── 色彩常數 ──────────────────────────────────────────────────────────────
    private static final Color COLOR_SELECTED_BG   = new Color(0x4E9AF1);  // 選取背景（藍）
    private static final Color COLOR_SELECTED_FG   = Color.WHITE;
    private static final Color COLOR_UNSELECTED_BG = new Color(0xF5F5F5);  // 未選取背景
    private static final Color COLOR_UNSELECTED_FG = new Color(0x333333);
    private static final Color COLOR_BORDER        = new Color(0x4E9AF1);

    // 圓角半徑（像素）
    private static final int ARC = 10;

    // ── 欄位 ──────────────────────────────────────────────────────────────────
    private final String[] options;
    private int selectedIndex = 0;
    private final List<ChangeListener> changeListeners = new ArrayList<>();

    // ── 建構子 ─────────────────────────────────────────────────────────────────

    /**
     * 以字串陣列建立分段控制。
     *
     * @param options 分段選項文字陣列（至少 1 個）
     */
    public SegmentedButton(String... options) {
        if (options == null || options.length == 0)
            throw new IllegalArgumentException("SegmentedButton requires at least one option.");
        // Copied so later changes to the caller's array cannot change the labels or the segment
        // count.
        this.options = options.clone();
        // Not opaque, so the corners outside the rounded ends show the parent's background.
        setOpaque(false);
        addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Segments are found by integer division. For example, width 200 with 3 options
                // gives 66, so x 140 maps to index 2, and x 199 (index 3) to the last segment, as
                // painted. Clicking the already selected segment fires nothing.
                int segWidth = getWidth() / SegmentedButton.this.options.length;
                int clickedIdx = Math.min(e.getX() / segWidth, SegmentedButton.this.options.length - 1);
                if (clickedIdx >= 0 && clickedIdx < SegmentedButton.this.options.length
                        && clickedIdx != selectedIndex) {
                    selectedIndex = clickedIdx;
                    repaint();
                    fireChangeEvent();
                }
            }
        });
    }

    /**
     * Sizing runs once the component joins a displayable hierarchy. A later font change does not
     * resize it.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        updatePreferredSize();
    }

    private void updatePreferredSize() {
        // Must derive the same 13pt font as paintComponent so that measured and painted text
        // agree.
        Font f = getFont() != null
                ? getFont().deriveFont(Font.PLAIN, 13f)
                : new Font("Microsoft JhengHei", Font.PLAIN, 13);
        FontMetrics fm = getFontMetrics(f);
        int maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, fm.stringWidth(opt));
        // 24 px of padding, 12 per side. A widest label of 40 px with 3 options gives a preferred
        // size of 192 by 30.
        int segW = maxW + 24;
        setPreferredSize(new Dimension(segW * options.length, 30));
        setMinimumSize(new Dimension(segW * options.length, 26));
        revalidate();
    }

    // ── 公開 API ──────────────────────────────────────────────────────────────

    /**
     * 取得目前選取的分段索引（0-based）。
     *
     * @return 目前選取索引，範圍 [0, options.length - 1]
     */
    public int getSelectedIndex() { return selectedIndex; }

    /**
     * 以程式設定選取的分段索引（不觸發 ChangeEvent）。
     *
     * @param index 要選取的索引
     * @throws IndexOutOfBoundsException 若 index 超出範圍
     */
    public void setSelectedIndex(int index) {
        // Programmatic selection never notifies listeners; only user clicks do.
        if (index < 0 || index >= options.length)
            throw new IndexOutOfBoundsException("Index " + index + " out of range for " + options.length + " options.");
        this.selectedIndex = index;
        repaint();
    }

    /**
     * 新增 ChangeListener（使用者手動切換分段時觸發）。
     *
     * @param listener 要新增的 listener
     */
    public void addChangeListener(ChangeListener listener) {
        // A null listener is ignored. Adding the same listener twice makes it fire twice, and
        // remove drops only one copy.
        if (listener != null) changeListeners.add(listener);
    }

    /**
     * 移除 ChangeListener。
     *
     * @param listener 要移除的 listener
     */
    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    /** 取得選項個數 */
    public int getOptionCount() { return options.length; }

    /**
     * 取得指定索引的選項文字。
     *
     * @param index 索引
     * @return 選項文字
     */
    public String getOptionAt(int index) { return options[index]; }

    // ── 內部方法 ──────────────────────────────────────────────────────────────

    private void fireChangeEvent() {
        ChangeEvent event = new ChangeEvent(this);
        // 使用快照避免 concurrent modification
        for (ChangeListener listener : new ArrayList<>(changeListeners)) {
            // Listeners run in the order they were added.
            listener.stateChanged(event);
        }
    }

    // ── 繪製 ──────────────────────────────────────────────────────────────────

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Hints are set on a copy, so they do not leak into the caller's Graphics. The copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int n = options.length;
        int w = getWidth();
        int h = getHeight();
        int segW = w / n;
        // Width 200 with 3 options gives segW 66 and leftover 2, so the last segment is 68 wide.
        int leftover = w - segW * n; // 餘寬由最後一格吸收

        // 實際字型
        Font segFont = getFont() != null
                ? getFont().deriveFont(Font.PLAIN, 13f)
                : new Font("Microsoft JhengHei", Font.PLAIN, 13);

        for (int i = 0; i < n; i++) {
            boolean isSelected = (i == selectedIndex);
            int x = segW * i;
            int segWidth = (i == n - 1) ? segW + leftover : segW;

            // 是否在這個分段要繪製圓角（作用於最左端與最右端）
            boolean roundLeft  = (i == 0);
            boolean roundRight = (i == n - 1);

            // ── 背景 ───────────────────────────────────────────────────────────
            g2.setColor(isSelected ? COLOR_SELECTED_BG : COLOR_UNSELECTED_BG);
            drawSegmentShape(g2, x, 0, segWidth, h, roundLeft, roundRight, true);

            // ── 邊框 ───────────────────────────────────────────────────────────
            g2.setColor(COLOR_BORDER);
            // The border is stroked after the fill, so the outline stays on top of the background.
            // One pixel in from the right and bottom edges, so the stroke stays inside the component.
            drawSegmentShape(g2, x, 0, roundRight ? segWidth - 1 : segWidth, h - 1, roundLeft, roundRight, false);

            // ── 分隔線（兩格之間）──────────────────────────────────────────────
            if (i > 0) {
                g2.setColor(COLOR_BORDER);
                // A divider is drawn at the left edge of every segment except the first.
                g2.drawLine(x, 0, x, h);
            }

            // ── 文字 ───────────────────────────────────────────────────────────
            g2.setColor(isSelected ? COLOR_SELECTED_FG : COLOR_UNSELECTED_FG);
            g2.setFont(segFont);
            FontMetrics fm = g2.getFontMetrics();
            String label = options[i];
            int textX = x + (segWidth - fm.stringWidth(label)) / 2;
            // Baseline for vertical centring. Height 30, font height 17 and ascent 13 give 6 + 13
            // = 19.
            int textY = (h - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(label, textX, textY);
        }

        g2.dispose();
    }

    /**
     * 繪製單一分段的路徑（根據是否為首尾決定圓角）。
     *
     * @param g2         Graphics context
     * @param x          段落左端 X
     * @param y          段落頂端 Y（通常為 0）
     * @param w          段落寬度
     * @param h          段落高度
     * @param roundLeft  是否圓角左端
     * @param roundRight 是否圓角右端
     * @param fill       true = 填色，false = 描邊
     */
    private void drawSegmentShape(Graphics2D g2, int x, int y, int w, int h,
                                  boolean roundLeft, boolean roundRight, boolean fill) {
        // Corners are quadratic curves of radius ARC. Both ends need width of at least ARC, and
        // height of at least 2 * ARC. With a single option both ends are rounded.
        Path2D path = new Path2D.Float();
        int arcLeft  = roundLeft  ? ARC : 0;
        int arcRight = roundRight ? ARC : 0;

        // 繞路徑：從左上 → 右上 → 右下 → 左下 → 回左上
        if (roundLeft) path.moveTo(x + arcLeft, y);
        else path.moveTo(x, y);

        // 上緣
        if (roundRight) {
            path.lineTo(x + w - arcRight, y);
            path.quadTo(x + w, y, x + w, y + arcRight);
        } else {
            path.lineTo(x + w, y);
        }

        // 右緣
        if (roundRight) {
            path.lineTo(x + w, y + h - arcRight);
            path.quadTo(x + w, y + h, x + w - arcRight, y + h);
        } else {
            path.lineTo(x + w, y + h);
        }

        // 下緣
        if (roundLeft) {
            path.lineTo(x + arcLeft, y + h);
            path.quadTo(x, y + h, x, y + h - arcLeft);
        } else {
            path.lineTo(x, y + h);
        }

        // 左緣
        if (roundLeft) {
            path.lineTo(x, y + arcLeft);
            path.quadTo(x, y, x + arcLeft, y);
        } else {
            path.lineTo(x, y);
        }

        path.closePath();

        if (fill) {
            g2.fill(path);
        } else {
            g2.draw(path);
        }
    }
}
