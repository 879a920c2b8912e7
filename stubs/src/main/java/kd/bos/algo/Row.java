// Stands in for the ERP platform's result-set row: values by selected field name.
package kd.bos.algo;

import java.util.Date;

public interface Row {

    Long getLong(String field);

    Date getDate(String field);

    String getString(String field);
}
