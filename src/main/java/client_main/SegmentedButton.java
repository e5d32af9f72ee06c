/*
 * Draws a row of mutually exclusive options as one rounded bar and lets the user pick one by
 * clicking. A mouse listener maps the click position to a segment, stores it in selectedIndex,
 * repaints and notifies ChangeListeners. setSelectedIndex changes the choice without notifying
 * anyone. paintComponent splits the current width evenly among the options, gives the remainder to
 * the last one and paints each through drawSegmentShape. addNotify sizes the component from its
 * longest label once it joins a container.
 */
package client_main;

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
 * 多選一按鈕（Segmented Button）元件。
 *
 * <p>視覺設計：所有選項組成一個圓角矩形，分隔線讓選項之間清晰可辨。
 * 選中的選項背景填色；未選中的選項淺灰底。整體有圓角邊框。</p>
 *
 * <ul>
 *   <li>選中：{@code #4E9AF1} 背景，白色文字</li>
 *   <li>未選中：{@code #F5F5F5} 背景，{@code #333333} 文字</li>
 *   <li>邊框：{@code #4E9AF1}，圓角 10px</li>
 * </ul>
 *
 * <p>用法範例：</p>
 * <pre>
 * SegmentedButton btn = new SegmentedButton("方案A", "方案B");
 * btn.addChangeListener(e -> System.out.println(btn.getSelectedIndex()));
 * </pre>
 */
public class SegmentedButton extends JPanel
{
    // ── 顏色常數 ──────────────────────────────────────────────────────────
    private static final Color COLOR_SELECTED_BG   = new Color(0x4E9AF1);
    private static final Color COLOR_SELECTED_FG   = Color.WHITE;
    private static final Color COLOR_UNSELECTED_BG = new Color(0xF5F5F5);
    private static final Color COLOR_UNSELECTED_FG = new Color(0x333333);
    private static final Color COLOR_BORDER        = new Color(0x4E9AF1);

    // ── 圓角半徑 ──────────────────────────────────────────────────────────
    private static final int ARC = 10;

    // ── 狀態 ──────────────────────────────────────────────────────────────
    private final String[] options;
    /**
     * Starts at 0, so the first option is selected until a click or setSelectedIndex changes it.
     * The constructor and setter keep it within the bounds of options.
     */
    private int selectedIndex = 0;
    private final List<ChangeListener> changeListeners = new ArrayList<>();

    /**
     * 建立 SegmentedButton，傳入若干選項文字。
     *
     * @param options 至少一個選項字串
     */
    public SegmentedButton(String... options)
    {
        if(options == null || options.length == 0)
            throw new IllegalArgumentException("SegmentedButton requires at least one option.");
        // The array is copied, so later changes to the caller's array do not alter the labels.
        this.options = options.clone();
        setOpaque(false);

        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Segment width uses integer division. With width 100 and 3 options, segW is 33,
                // so a click at x 99 gives index 3, which goes to the last segment, as painted.
                // Clicking the already selected segment fires no event.
                int segWidth = getWidth() / options.length;
                int clickedIdx = Math.min(e.getX() / segWidth, options.length - 1);
                // Besides skipping the selected segment, the range check rejects negative indices
                // from clicks far to the left of the component.
                if(clickedIdx >= 0 && clickedIdx < options.length && clickedIdx != selectedIndex)
                {
                    selectedIndex = clickedIdx;
                    repaint();
                    fireChangeEvent();
                }
            }
        });
    }

    /** 取得目前選中的選項索引（0-based）。 */
    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /** 設定選取的選項索引。 */
    public void setSelectedIndex(int index)
    {
        if(index < 0 || index >= options.length)
            throw new IndexOutOfBoundsException("Index " + index + " out of range for " + options.length + " options.");
        // Unlike a click, this path does not call fireChangeEvent, so listeners hear only of user
        // clicks.
        this.selectedIndex = index;
        repaint();
    }

    /** 新增選取變更時的監聽器。 */
    public void addChangeListener(ChangeListener listener)
    {
        // Null listeners are dropped, so fireChangeEvent never calls a null. Adding the same
        // listener twice makes it fire twice.
        if(listener != null) changeListeners.add(listener);
    }

    /** 移除監聽器。 */
    public void removeChangeListener(ChangeListener listener)
    {
        // Removes one occurrence, so a listener added twice must be removed twice.
        changeListeners.remove(listener);
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // 在元件被加入父容器後、首次佈局前設定偏好大小
        updatePreferredSize();
    }

    private void updatePreferredSize()
    {
        // Uses the same 13-point plain font as paintComponent, so the measured widths match what
        // is drawn.
        Font f = getFont() != null ? getFont().deriveFont(Font.PLAIN, 13f)
                                   : new Font("Microsoft JhengHei", Font.PLAIN, 13);
        FontMetrics fm = getFontMetrics(f);
        int maxW = 0;
        for(String opt : options)
            maxW = Math.max(maxW, fm.stringWidth(opt));
        // Every segment is sized to the longest label plus 24 px. With a 40 px longest label and 3
        // options, the preferred size is 192 by 30 and the minimum is 192 by 26.
        int segW = maxW + 24; // 每段水平內距
        setPreferredSize(new Dimension(segW * options.length, 30));
        setMinimumSize(new Dimension(segW * options.length, 26));
        revalidate();
    }

    /** 取得選項數量。 */
    public int getOptionCount()
    {
        return options.length;
    }

    /** 取得指定索引的選項文字。 */
    public String getOptionAt(int index)
    {
        // No range check is made here, so an invalid index throws ArrayIndexOutOfBoundsException
        // from the array access.
        return options[index];
    }

    private void fireChangeEvent()
    {
        ChangeEvent event = new ChangeEvent(this);
        // Iterating over a copy lets a listener add or remove listeners during notification
        // without a ConcurrentModificationException.
        for(ChangeListener listener : new ArrayList<>(changeListeners))
        {
            listener.stateChanged(event);
        }
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // Works on a copy of the Graphics, so the hints, color and font set below do not carry
        // over to later painting; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        int n = options.length;
        int w = getWidth();
        int h = getHeight();
        int segW = w / n;
        // Pixels lost to integer division go to the last segment. Width 100 with 3 options gives
        // widths of 33, 33 and 34, with the last segment starting at x 66.
        int leftover = w - segW * n;

        Font segFont = getFont() != null
                ? getFont().deriveFont(Font.PLAIN, 13f)
                : new Font("Microsoft JhengHei", Font.PLAIN, 13);

        for(int i = 0; i < n; i++)
        {
            boolean isSelected = (i == selectedIndex);
            int x = segW * i;
            int segWidth = (i == n - 1) ? segW + leftover : segW;

            boolean roundLeft  = (i == 0);
            boolean roundRight = (i == n - 1);

            // ── Fill ──
            g2.setColor(isSelected ? COLOR_SELECTED_BG : COLOR_UNSELECTED_BG);
            // The fill covers the full segment height, while the border below is drawn one pixel
            // smaller.
            drawSegmentShape(g2, x, 0, segWidth, h, roundLeft, roundRight, true);

            // ── Border ──
            g2.setColor(COLOR_BORDER);
            // One pixel in from the right and bottom edges, so the stroke stays inside the component.
            drawSegmentShape(g2, x, 0, roundRight ? segWidth - 1 : segWidth, h - 1, roundLeft, roundRight, false);

            // ── Dividers (between segments) ──
            if(i > 0)
            {
                g2.setColor(COLOR_BORDER);
                // Each segment after the first gets a divider on its left edge, drawn over the
                // previous segment's border.
                g2.drawLine(x, 0, x, h);
            }

            // ── Text ──
            g2.setColor(isSelected ? COLOR_SELECTED_FG : COLOR_UNSELECTED_FG);
            g2.setFont(segFont);
            FontMetrics fm = g2.getFontMetrics();
            String label = options[i];
            // Horizontal centering uses the segment's own width, so the widened last segment
            // centers its label across its extra pixels too.
            int textX = x + (segWidth - fm.stringWidth(label)) / 2;
            // Centers the text vertically. With h 30, a font height of 17 and an ascent of 13, the
            // baseline is at 6 + 13 = 19.
            int textY = (h - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(label, textX, textY);
        }
        g2.dispose();
    }

    /**
     * 繪製單一分段形狀（可選填充或邊框）。
     */
    private void drawSegmentShape(Graphics2D g2, int x, int y, int w, int h,
                                  boolean roundLeft, boolean roundRight, boolean fill)
    {
        java.awt.geom.Path2D path = new java.awt.geom.Path2D.Float();
        // Only the outer ends are rounded: the first segment on its left, the last on its right,
        // and a single option on both sides, so middle segments are plain rectangles.
        int arcLeft  = roundLeft  ? ARC : 0;
        int arcRight = roundRight ? ARC : 0;

        // 從左上角開始
        if(roundLeft)
            path.moveTo(x + arcLeft, y);
        else
            path.moveTo(x, y);

        // 上邊 → 右上角
        if(roundRight)
        {
            path.lineTo(x + w - arcRight, y);
            // Each rounded corner is a quadratic curve whose control point is the square corner,
            // spanning ARC pixels along both edges.
            path.quadTo(x + w, y, x + w, y + arcRight);
        }
        else
        {
            path.lineTo(x + w, y);
        }

        // 右邊 → 右下角
        if(roundRight)
        {
            path.lineTo(x + w, y + h - arcRight);
            path.quadTo(x + w, y + h, x + w - arcRight, y + h);
        }
        else
            path.lineTo(x + w, y + h);

        // 下邊 → 左下角
        if(roundLeft)
        {
            path.lineTo(x + arcLeft, y + h);
            path.quadTo(x, y + h, x, y + h - arcLeft);
        }
        else
            path.lineTo(x, y + h);

        // 左邊 → 左上角
        if(roundLeft)
        {
            path.lineTo(x, y + arcLeft);
            path.quadTo(x, y, x + arcLeft, y);
        }
        else
        {
            path.lineTo(x, y);
        }

        // The path runs clockwise from the top left and returns to its start before closing, and
        // fill and draw both use this same outline.
        path.closePath();

        if(fill)
            g2.fill(path);
        else
            g2.draw(path);
    }
}
