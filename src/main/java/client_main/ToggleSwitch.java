/*
 * A Swing panel that paints a pill-shaped on/off switch and flips its state on each mouse click.
 * Clicks go through toggle, which repaints and then notifies the registered ItemListeners;
 * setSelected changes the state and repaints without notifying anyone.
 */
package client_main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ItemSelectable;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * 自绘开关。宽 52 高 26；ON 背景绿 0x4CAF50，OFF 背景灰 0x555555，白色圆点。
 */
public class ToggleSwitch extends JPanel {

	private static final Color COLOR_ON = new Color(0x4CAF50);
	private static final Color COLOR_OFF = new Color(0x555555);
	private static final Color COLOR_THUMB = Color.WHITE;
	private static final int PREF_W = 52;
	private static final int PREF_H = 26;
	private static final int THUMB_MARGIN = 3;

	private boolean selected = false;
	/**
	 * Listeners are kept here rather than in the JPanel listener lists; null is refused,
	 * duplicates are kept, and each entry receives every event.
	 */
	private final List<ItemListener> itemListeners = new ArrayList<>();

	public ToggleSwitch() {
		setOpaque(false);
		setPreferredSize(new Dimension(PREF_W, PREF_H));
		setMinimumSize(new Dimension(PREF_W, PREF_H));
		setMaximumSize(new Dimension(PREF_W, PREF_H));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				toggle();
			}
		});
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	public void addItemListener(ItemListener listener) {
		if(listener != null) {
			itemListeners.add(listener);
		}
	}

	public void removeItemListener(ItemListener listener) {
		itemListeners.remove(listener);
	}

	private void toggle() {
		selected = !selected;
		repaint();
		fireItemEvent();
	}

	private void fireItemEvent() {
		int stateChange = selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED;
		// 构造一个轻量的 ItemSelectable 封装，不暴露任何依赖。
		ItemSelectable source = new ItemSelectable() {
			@Override
			public void addItemListener(ItemListener l) {
			}

			@Override
			public void removeItemListener(ItemListener l) {
			}

			@Override
			public Object[] getSelectedObjects() {
				return null;
			}
		};
		// The event source is the empty stub while the item argument is this switch, so listeners
		// reach the component through getItem().
		ItemEvent event = new ItemEvent(source, ItemEvent.ITEM_STATE_CHANGED, this, stateChange);
		// 拷贝列表，防止分发过程中有监听器修改。
		for(ItemListener listener : new ArrayList<>(itemListeners)) {
			listener.itemStateChanged(event);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawing on a copy keeps the antialiasing hint off the caller's Graphics; the copy is
		// disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();
		// 背景（ON 绿 / OFF 灰），圆角直径取 h。
		g2.setColor(selected ? COLOR_ON : COLOR_OFF);
		g2.fillRoundRect(0, 0, w, h, h, h);
		// 白色圆点
		int thumbDiameter = h - 2 * THUMB_MARGIN;
		int thumbX;
		if(selected) {
			thumbX = w - thumbDiameter - THUMB_MARGIN;
		} else {
			thumbX = THUMB_MARGIN;
		}
		int thumbY = THUMB_MARGIN;
		g2.setColor(COLOR_THUMB);
		g2.fillOval(thumbX, thumbY, thumbDiameter, thumbDiameter);
		g2.dispose();
	}
}
