package jp.co.renvivia.c6develop.models;

import java.util.ArrayList;

/**
 * Response envelope whose payload is the list of shops; data stays null until set.
 */
public class ShopsJSON extends BaseJSON {
    private ArrayList<Shop> data;

    /**
     * Returns the field itself, so a caller's changes show in this envelope.
     */
    public ArrayList<Shop> getData() {
        return data;
    }
}
