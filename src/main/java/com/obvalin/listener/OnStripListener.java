package com.obvalin.listener;

/**
 * The Stripe screen, told by its field views of a changed value, a picked document and which
 * document slot is being filled.
 */
public interface OnStripListener {
    void onCustomFieldUpdated(String fieldKey, String value);

    void updateDocument(String path, boolean isAdditionalDoc);

    void isAdditionalDocSelected(boolean isAdditionalDoc);
}
