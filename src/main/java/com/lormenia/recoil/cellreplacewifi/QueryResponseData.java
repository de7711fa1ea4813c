/*
 * Outcome of one query handed to `QueryCallback`: body bytes or null data, plus error text, empty
 * when none.
 */
package com.lormenia.recoil.cellreplacewifi;

class QueryResponseData {
    public byte[] data = null;
    public String error = "";

    QueryResponseData() {
        this.data = null;
        this.error = "";
    }

    QueryResponseData(byte[] _data, String _error) {
        this.data = _data;
        this.error = (_error == null) ? "" : _error;
    }
}
