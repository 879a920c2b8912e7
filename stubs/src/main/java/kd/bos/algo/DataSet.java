// Stands in for the ERP platform's query result set: rows read once with hasNext()/next().
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends AutoCloseable, Iterator<Row>, Iterable<Row> {

    @Override
    void close();
}
