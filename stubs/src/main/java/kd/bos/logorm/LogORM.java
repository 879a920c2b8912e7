// Stands in for the ERP platform's log storage: log objects go into the same in-memory store as
// every other entity and are read back as a DataSet of query rows.
package kd.bos.logorm;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** Saves the log objects; returns their ids. */
    public Object insert(List<DynamicObject> objs) {
        DynamicObject[] saved = SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        Object[] ids = new Object[saved.length];
        for (int i = 0; i < saved.length; i++) {
            ids[i] = saved[i].getPkValue();
        }
        return ids;
    }

    /** The matching rows, page pageIndex (from 1) of pageSize rows; pageSize 0 or less gives every row. */
    public DataSet queryDataSet(String entity, String fields, QFilter[] filters, int pageIndex, int pageSize) {
        List<DynamicObject> rows = QueryServiceHelper.query(entity, fields, filters);
        if (pageSize > 0) {
            int from = Math.min(rows.size(), Math.max(0, pageIndex - 1) * pageSize);
            rows = rows.subList(from, Math.min(rows.size(), from + pageSize));
        }
        Iterator<DynamicObject> it = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject row = it.next();
                return new Row() {
                    @Override
                    public Long getLong(String field) {
                        return row.get(field) == null ? null : row.getLong(field);
                    }

                    @Override
                    public Date getDate(String field) {
                        return row.getDate(field);
                    }

                    @Override
                    public String getString(String field) {
                        return row.getString(field);
                    }
                };
            }

            @Override
            public Iterator<Row> iterator() {
                return this;
            }

            @Override
            public void close() {
            }
        };
    }
}
