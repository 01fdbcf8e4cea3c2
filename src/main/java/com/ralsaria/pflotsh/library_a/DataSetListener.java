package com.ralsaria.pflotsh.library_a;

import com.ralsaria.pflotsh.library_a.summary.SummaryTableItem;

import java.util.ArrayList;

/**
 * Receives the rows SummaryUtils builds from a summary download, on the download thread.
 */
public interface DataSetListener {

    void notifyDataSetChanged(ArrayList<SummaryTableItem> tableItems, int appWidgetId);
}
