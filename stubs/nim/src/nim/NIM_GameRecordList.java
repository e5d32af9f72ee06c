/*
 * Stand-in game library (Nim): the statistics window for a room's .info file, whose lines are
 * "time,game,WIN|LOSE,reason,heap".
 */
package nim;

import client.GameRecordList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class NIM_GameRecordList extends GameRecordList {

    public NIM_GameRecordList(String recordFileName) {
        super(recordFileName);
        setTitle("Nim statistics: " + recordFileName);
    }

    @Override
    protected String[] getColumnNames() {
        return new String[] {"Time", "Game", "Result", "Reason", "Heap"};
    }

    @Override
    protected void setChartSeries() {
        addPieSeries("Win");
        addPieSeries("Lose");
        addCategorySeries("Score");
    }

    @Override
    protected List<String[]> readRecordFile() {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(recordFileName)))
                if (!line.isBlank()) rows.add(line.split(",", 5));
        } catch (IOException e) {
            // no file yet: an empty table
        }
        return rows;
    }

    /** Wins and losses for the pie; the score, one point a win less one a loss, for the bar. */
    @Override
    protected void setChartValue() {
        int wins = 0, losses = 0;
        for (String[] row : readRecordFile()) {
            if (row.length > 2 && row[2].equals("WIN")) wins++;
            else if (row.length > 2 && row[2].equals("LOSE")) losses++;
        }
        updatePieValue("Win", wins);
        updatePieValue("Lose", losses);
        updateCategoryValue("Score", wins - losses);
    }
}
