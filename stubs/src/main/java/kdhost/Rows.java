// Stand-in for the host platform: a DataSet over rows already read (from the store or from H2).
package kdhost;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class Rows implements DataSet {
    private final List<Map<String, Object>> rows;
    private int next;

    public Rows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.get(next++);
        return new Row() {
            @Override
            public String getString(String field) {
                return Values.toText(row.get(field.toLowerCase()));
            }

            @Override
            public Long getLong(String field) {
                return Values.toLong(row.get(field.toLowerCase()));
            }
        };
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
