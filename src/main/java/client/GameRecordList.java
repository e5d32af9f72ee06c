/*
 * Provides an abstract modal dialog that shows game records in a read-only table, with a pie chart
 * of results and a bar chart of scores on tabs to the right. Subclasses supply the column names,
 * read rows for recordFileName, create chart series, and fill in values through the protected add
 * and update helpers. The constructor builds the layout and then loads data: read the file, fill
 * the table, size the columns, create the series once, reset the total, set the values and show
 * the total. Reload repeats the same steps except series creation, so the series made in
 * setChartSeries are updated in place.
 */
package client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.PieChart;
import org.knowm.xchart.PieChartBuilder;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.style.PieStyler;
import org.knowm.xchart.style.Styler;

public abstract class GameRecordList extends JDialog {

	private JPanel contentPane;
	private JTable Record_Table;
	private JPanel buttonPanel;
	private JButton reloadButton;

	private PieChart chart;
	private CategoryChart categoryChart;
	private XChartPanel<PieChart> chartPanel;
	private XChartPanel<CategoryChart> categoryPanel;


	private JPanel resultPanel;
	private JPanel scorePanel;

	/**
	 * This value can be replaced by the fallback in checkAndReadRecordFile, and later reads then
	 * use the new path.
	 */
	protected String recordFileName;
	private JButton switch_btn;
	private JLabel total_label;
	/**
	 * This is the sum of every value passed to updatePieValue since the last reset, shown as
	 * "Total: n".
	 */
	private int totalGame = 0;
	private Component horizontalGlue;
	private Component horizontalStrut;
	protected JTabbedPane tabbedPane;

	/**
	 * The abstract methods are called from this constructor, so subclass overrides run before the
	 * subclass's own field initializers. They can only rely on recordFileName and the state of
	 * this class.
	 */
	protected GameRecordList(String recordFileName) {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 1300, 600);
		this.contentPane = new JPanel();
		this.contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		setModal(true);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

		// Initialize all the columns
		this.recordFileName = recordFileName;
		String[] headerName = getColumnNames();
		// Overriding isCellEditable keeps every cell read-only.
		DefaultTableModel model = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int row, int column) { return false; }
		};
		for (String s : headerName) {
			model.addColumn(s);
		}

		// One shared renderer centers every cell, whatever its row or column.
		this.Record_Table = new JTable(model) {
			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
			{ renderCenter.setHorizontalAlignment(JLabel.CENTER); }
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				return renderCenter;
			}
		};

		this.Record_Table.setShowVerticalLines(false);
		this.Record_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.Record_Table.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		this.Record_Table.setRowHeight(30);
		this.Record_Table.getTableHeader().setFont(new Font("Microsoft JhengHei", Font.BOLD, 17));
		// Auto-resize is off so columns keep the widths set by adjustColumnWidth, and a wide table
		// scrolls sideways instead of squeezing.
		this.Record_Table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JScrollPane scrollPane = new JScrollPane(this.Record_Table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		contentPane.add(scrollPane, BorderLayout.CENTER);

		this.buttonPanel = new JPanel();
		contentPane.add(this.buttonPanel, BorderLayout.SOUTH);
		this.buttonPanel.setLayout(new BoxLayout(this.buttonPanel, BoxLayout.X_AXIS));

		this.horizontalStrut = Box.createHorizontalStrut(10);
		this.buttonPanel.add(this.horizontalStrut);

		this.total_label = new JLabel("");
		this.buttonPanel.add(this.total_label);
		this.total_label.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		this.total_label.setText(String.format("Total: %d", this.totalGame));

		this.horizontalGlue = Box.createHorizontalGlue();
		this.buttonPanel.add(this.horizontalGlue);


		this.reloadButton = new JButton("Reload");
		this.reloadButton.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		this.buttonPanel.add(this.reloadButton);
		this.reloadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// setChartSeries is not called here, so no series are added twice. Only existing
				// series get new values.
				setGameRecordList(checkAndReadRecordFile());
				adjustColumnWidth();
				// updatePieValue adds to the total, so the total must be reset before
				// setChartValue or each reload would add to the last one.
				totalGame = 0;
				setChartValue();
				total_label.setText(String.format("Total: %d", totalGame));
				// The score chart is repainted through scorePanel, which contains categoryPanel.
				chartPanel.revalidate();
				chartPanel.repaint();
				Record_Table.revalidate();
				Record_Table.repaint();
				resultPanel.revalidate();
				resultPanel.repaint();
				scorePanel.revalidate();
				scorePanel.repaint();
			}
		});

		this.tabbedPane = new JTabbedPane();
		this.tabbedPane.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		contentPane.add(tabbedPane, BorderLayout.EAST);

		resultPanel = new JPanel();
		tabbedPane.addTab("Result", null, resultPanel, null);
		GridBagLayout gbl_resultPanel = new GridBagLayout();
		gbl_resultPanel.columnWidths = new int[]{370, 0};
		gbl_resultPanel.rowHeights = new int[]{330, 0, 0, 0};
		gbl_resultPanel.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gbl_resultPanel.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		resultPanel.setLayout(gbl_resultPanel);
		// These constraints (row 0, top-left) are later used to place categoryPanel inside
		// scorePanel.
		GridBagConstraints gbc_categoryPanel = new GridBagConstraints();
		gbc_categoryPanel.insets = new Insets(0, 0, 5, 0);
		gbc_categoryPanel.anchor = GridBagConstraints.NORTHWEST;
		gbc_categoryPanel.gridx = 0;
		gbc_categoryPanel.gridy = 0;

		scorePanel = new JPanel();
		tabbedPane.addTab("Score", null, scorePanel, null);
		GridBagLayout gbl_scorePanel = new GridBagLayout();
		gbl_scorePanel.columnWidths = new int[]{370, 0};
		gbl_scorePanel.rowHeights = new int[]{450, 0, 0, 0};
		gbl_scorePanel.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gbl_scorePanel.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		scorePanel.setLayout(gbl_scorePanel);
		// These constraints (row 0, top-left) are later used to place chartPanel inside
		// resultPanel.
		GridBagConstraints gbc_chartPanel = new GridBagConstraints();
		gbc_chartPanel.insets = new Insets(0, 0, 5, 0);
		gbc_chartPanel.anchor = GridBagConstraints.NORTHWEST;
		gbc_chartPanel.gridx = 0;
		gbc_chartPanel.gridy = 0;

		this.switch_btn = new JButton("Switch");
		this.switch_btn.setFont(new Font("Microsoft JhengHei", Font.PLAIN, 17));
		GridBagConstraints gbc_switch_btn = new GridBagConstraints();
		gbc_switch_btn.insets = new Insets(0, 0, 5, 0);
		gbc_switch_btn.gridx = 0;
		gbc_switch_btn.gridy = 1;
		// The switch button sits in row 1, under the pie chart in row 0.
		this.resultPanel.add(this.switch_btn, gbc_switch_btn);
		this.switch_btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PieStyler styler = chart.getStyler();
				PieStyler.LabelType type;
				// Labels toggle between percentages and raw values. Any label type other than
				// Percentage becomes Percentage.
				switch (chart.getStyler().getLabelType()) {
				case Percentage:
					type = PieStyler.LabelType.Value;
					break;
				default:
					type = PieStyler.LabelType.Percentage;
				}
				styler.setLabelType(type);
				chartPanel.revalidate();
				chartPanel.repaint();
			}
		});
		// The heights 330 and 450 match the first row heights of resultPanel and scorePanel.
		this.chart = new PieChartBuilder().height(330).title("Game Results").theme(Styler.ChartTheme.GGPlot2).build();
		this.chart.getStyler().setLabelsFont(this.chart.getStyler().getLabelsFont().deriveFont(18f));
		this.chart.getStyler().setLegendFont(this.chart.getStyler().getLegendFont().deriveFont(18f));
		this.chart.getStyler().setLabelType(PieStyler.LabelType.Percentage);
		this.chart.getStyler().setLabelsVisible(true);

		this.categoryChart = new CategoryChartBuilder().height(450).title("Game Scores").theme(Styler.ChartTheme.GGPlot2).build();
		this.categoryChart.getStyler().setLabelsFont(this.categoryChart.getStyler().getLabelsFont().deriveFont(18f));
		this.categoryChart.getStyler().setLegendFont(this.categoryChart.getStyler().getLegendFont().deriveFont(18f));
		// Bar labels show up to four decimal places, e.g. 0.123456 shows as 0.1235.
		this.categoryChart.getStyler().setDecimalPattern("#.####");
		this.categoryChart.getStyler().setLabelsVisible(true);

		chartPanel = new XChartPanel<>(this.chart);
		this.resultPanel.add(this.chartPanel, gbc_chartPanel);
		this.chartPanel.revalidate();
		this.chartPanel.repaint();

		categoryPanel = new XChartPanel<CategoryChart>(this.categoryChart);
		this.scorePanel.add(this.categoryPanel, gbc_categoryPanel);
		this.categoryPanel.revalidate();
		this.categoryPanel.repaint();

	 	// This is the only call to setChartSeries. The panels already exist, so the series and
	 	// values appear in charts that are already shown.
	 	setGameRecordList(checkAndReadRecordFile());
	 	adjustColumnWidth();
	 	setChartSeries();
		this.totalGame = 0;
	 	setChartValue();
		this.total_label.setText(String.format("Total: %d", this.totalGame));
		this.Record_Table.revalidate();
		this.Record_Table.repaint();
	}

	private void setGameRecordList(List<String[]> lists) {
		DefaultTableModel model = (DefaultTableModel) this.Record_Table.getModel();
		int totalRowCount = model.getRowCount();
		// The row count is read once, and row 0 is removed that many times to empty the model
		// before the new rows are added.
		for (int i = 0; i < totalRowCount; i++) {
			model.removeRow(0);
		}
		for (String[] row : lists) {
			model.addRow(row);
		}
	}

	/**
	 * For each column, the width is the largest of the minimum width, the header's preferred
	 * width, and each cell's preferred width plus intercell spacing plus 20. The result is capped
	 * at the maximum width. For example, a header of 60 and a widest cell of 45 with spacing 1
	 * gives 66. Once the cap is reached, the remaining rows are skipped.
	 */
	private void adjustColumnWidth() {
		for (int column = 0; column < this.Record_Table.getColumnCount(); column++) {
			TableColumn tableColumn = this.Record_Table.getColumnModel().getColumn(column);
			int preferredWidth = tableColumn.getMinWidth();
			int maxWidth       = tableColumn.getMaxWidth();

			TableCellRenderer renderer = tableColumn.getHeaderRenderer();
			if (renderer == null) {
				renderer = this.Record_Table.getTableHeader().getDefaultRenderer();
			}
			Component comp = renderer.getTableCellRendererComponent(this.Record_Table, tableColumn.getHeaderValue(), false, false, 0, 0);
			preferredWidth = Math.max(comp.getPreferredSize().width, preferredWidth);

			for (int row = 0; row < this.Record_Table.getRowCount(); row++) {
				TableCellRenderer cellRenderer = this.Record_Table.getCellRenderer(row, column);
				Component c = this.Record_Table.prepareRenderer(cellRenderer, row, column);
				int width = c.getPreferredSize().width + this.Record_Table.getIntercellSpacing().width + 20;
				preferredWidth = Math.max(preferredWidth, width);

				if(preferredWidth >= maxWidth) {
					preferredWidth=maxWidth;
					break;
				}
			}
			tableColumn.setPreferredWidth( preferredWidth );
		}
		this.Record_Table.repaint();
	}

	protected void updatePieValue(String name, int value) {
		// The pie slice takes the new value, but the total adds it, so calling this twice for one
		// name counts both values in the total.
		this.chart.updatePieSeries(name, value);
		this.totalGame += value;
	}

	protected void addPieSeries(String name) {
		// A new slice starts at 0 and gets its value later through updatePieValue.
		this.chart.addSeries(name, 0);
	}

	protected void updateCategoryValue(String name, double value) {
		// Each series holds a single "Score" category. The null leaves the series without error
		// bars.
		this.categoryChart.updateCategorySeries(
			name, new ArrayList<String>(Arrays.asList("Score")),
			new ArrayList<Double>(Arrays.asList(value)), null
		);
		// The first value sets the bounds to 0 and value × 1.1, so its bar shows. Later values only
		// widen them and never shrink them, including across reloads. E.g. 10 then -5 gives max 11
		// and min -5.5.
		if (categoryChart.getStyler().getYAxisMax() == null && categoryChart.getStyler().getYAxisMin() == null) {
			categoryChart.getStyler().setYAxisMax(Math.max(value * 1.1, 0));
			categoryChart.getStyler().setYAxisMin(Math.min(value * 1.1, 0));
		} else {
			categoryChart.getStyler().setYAxisMax(Math.max(value * 1.1, categoryChart.getStyler().getYAxisMax()));
			categoryChart.getStyler().setYAxisMin(Math.min(value * 1.1, categoryChart.getStyler().getYAxisMin()));
		}
	}

	protected void addCategorySeries(String name) {
		// A new bar starts at 0.0 and gets its value later through updateCategoryValue.
		this.categoryChart.addSeries(name, new ArrayList<String>(Arrays.asList("Score")), new ArrayList<Double>(Arrays.asList(0.0)));
	}

	// If recordFileName does not exist, fall back to the first Game_*.info file in its folder
	private List<String[]> checkAndReadRecordFile() {
		File f = new File(this.recordFileName);
		if (!f.exists()) {
			// File.listFiles returns entries in no set order, so which match counts as first is
			// not fixed.
			File[] matchingFiles = f.getAbsoluteFile().getParentFile().listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith("Game_") && name.endsWith(".info");
				}
			});
			// The stored name changes, so later reloads read this file directly. With no match, or
			// no folder, readRecordFile gets the missing path.
			if (matchingFiles != null && matchingFiles.length > 0) this.recordFileName = matchingFiles[0].getAbsolutePath();
		}
		// readRecordFile runs after the fallback, so it sees any replaced recordFileName.
		return readRecordFile();
	}

	protected abstract String[] getColumnNames();
	protected abstract void setChartSeries();
	protected abstract List<String[]> readRecordFile();
	protected abstract void setChartValue();
}
