/*
 * Serializable record for one message: a numeric id, plus title, content, date, time and read
 * status, all kept as strings. Every field except the id has a setter, so the id is fixed once the
 * object is constructed. toString lists all six fields for logging.
 */
package com.soldezo.message;

import java.io.Serializable;

public class Sms implements Serializable {
    /**
     * Package-private fields, so classes in this package can read and write them directly,
     * bypassing the accessors.
     */
    int _id;
    String _title;
    String _content;
    String _date;
    String _time;
    /**
     * The read status is held as text rather than a boolean; its values come from whoever builds
     * or updates the record.
     */
    String _read;

    public Sms(int _id, String _title, String _content, String _date, String _time, String _read) {
        this._id = _id;
        this._title = _title;
        this._content = _content;
        this._date = _date;
        this._time = _time;
        this._read = _read;
    }

    public int get_id() {
        return _id;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public String get_content() {
        return _content;
    }

    public void set_content(String _content) {
        this._content = _content;
    }

    public String get_date() {
        return _date;
    }

    public void set_date(String _date) {
        this._date = _date;
    }

    public String get_time() {
        return _time;
    }

    public void set_time(String _time) {
        this._time = _time;
    }

    public String get_read() {
        return _read;
    }

    public void set_read(String _read) {
        this._read = _read;
    }

    @Override
    public String toString() {
        return "Sms{" +
                "_id=" + _id +
                ", _title='" + _title + '\'' +
                ", _content='" + _content + '\'' +
                ", _date='" + _date + '\'' +
                ", _time='" + _time + '\'' +
                ", _read='" + _read + '\'' +
                '}';
    }
}
