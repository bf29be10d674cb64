package com.obvalin.model;

import com.obvalin.model.subtask.Body;

import java.util.ArrayList;

/**
 * One row of a table custom field: its cells, one per head.
 */
public class BodyList extends ArrayList<Body> {
}
