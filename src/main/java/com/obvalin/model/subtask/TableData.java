package com.obvalin.model.subtask;

import com.obvalin.model.BodyList;

import java.util.ArrayList;

/**
 * The value of a table custom field: its heads (columns) and body (rows of cells).
 */
public class TableData {

    private ArrayList<Head> head;
    private ArrayList<BodyList> body;

    public ArrayList<Head> getHead() {
        return head;
    }

    public ArrayList<BodyList> getBody() {
        return body;
    }
}
