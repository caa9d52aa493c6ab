/*
 * Turns a Debezium change-event value struct into a BSON Document of column values, for the
 * database-specific handler beans that extend this class. execute reads the operation code and
 * passes it with the struct to parseDataToDocument. That method takes one row image, rewrites
 * Debezium time encodings as readable strings, and adds a P_TAG_IUD marker naming the operation.
 */
package cn.dornetec.cdc.debezium.handle;

import cn.dornetec.cdc.debezium.DebeziumMonitor;

import io.debezium.data.Envelope;
import io.debezium.data.Envelope.Operation;
import io.debezium.time.ZonedTimestamp;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractChangeEventHandler {

    @Autowired
    DebeziumMonitor debeziumMonitor;

    /**
     * Maps the envelope's operation code string to an Operation; the struct must carry that field
     * as a String or the cast fails.
     */
    public Document execute(Struct sourceRecordValue) throws Exception {
        Operation operation = Operation.forCode((String) sourceRecordValue.get(Envelope.FieldName.OPERATION));
        return parseDataToDocument(operation, sourceRecordValue);
    }

    /**
     * Delete events take the before image because their after image carries no row; other
     * operations take after. Update events keep every schema field, nulls included, so a column
     * cleared to null still appears; other operations drop null fields.
     */
    public Document parseDataToDocument(Operation operation, Struct sourceRecordValue) {
        // 操作的类型是否是update
        boolean update = operation == Operation.UPDATE;
        // operation==delete 则获取before的值
        String record = operation == Operation.DELETE ? Envelope.FieldName.BEFORE : Envelope.FieldName.AFTER;
        // 注意是after/before
        Struct struct = (Struct) sourceRecordValue.get(record);
        // 根据struct的schema  获取对应的filed集合
        Map<String, Object> payload = struct.schema().fields().stream().map(Field::name)
                .filter(fieldName -> update || struct.get(fieldName) != null).map(fieldName -> {
                    // 根据fieldName 获取对应的值
                    Object objVal = struct.get(fieldName);
                    // 获取数据库对应的数据schema
                    String type = struct.schema().field(fieldName).schema().name();
                    // 返回的keyvalue
                    if (Objects.nonNull(objVal)) {
                        // mysql date类型 io.debezium.time.Date schema Int32:
                        /**
                         * 表示自UNIX纪元(1970-01-01)以来的天数的int类型
                         * */
                        if ("io.debezium.time.Date".equals(type)) {
                            // Date is days since 1970-01-01, e.g. 18928 becomes "2021-10-28".
                            return Pair.of(fieldName, LocalDate.of(1970, 1, 1).plusDays(Integer.valueOf(objVal.toString())).toString());
                        } else if ("io.debezium.time.ZonedTimestamp".equals(type) && objVal.toString().contains("T")) {
                            /**
                             * 样例数据：
                             * timestamp:2021-10-28T09:03:36Z
                             * datetime:2021-10-28T09:03:36Z
                             */
                            LocalDateTime time = LocalDateTime.parse(objVal.toString(), ZonedTimestamp.FORMATTER);
                            // Only values containing T reach this branch; the UTC instant is
                            // shifted to +08:00 wall time, e.g. "2021-10-28T09:03:36Z" becomes
                            // "2021-10-28 17:03:36".
                            String value = LocalDateTime.ofInstant(Instant.parse(objVal.toString()), ZoneId.of("+08:00"))
                                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toString();
                            return Pair.of(fieldName, value);
                        } else if ("io.debezium.time.MicroTimestamp".equals(type)) {
                            /**
                             * io.debezium.time 微秒单位 有小数点
                             */
                            Instant time = Instant.ofEpochMilli(Long.valueOf(objVal.toString()) / 1000L);
                            // Microseconds are cut to milliseconds and shown in GMT, e.g.
                            // 1635411816123456 gives "2021-10-28 09:03:36.123"; the last three
                            // digits are lost.
                            String value = LocalDateTime.ofInstant(time, ZoneId.of("GMT")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
                            return Pair.of(fieldName, value);
                        } else if ("io.debezium.time.Timestamp".equals(type)) {
                            // for datetime
                            Instant time = Instant.ofEpochMilli(Long.valueOf(objVal.toString()));
                            // Already milliseconds, formatted in GMT with no offset shift, unlike
                            // the ZonedTimestamp branch.
                            String value = LocalDateTime.ofInstant(time, ZoneId.of("GMT")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
                            return Pair.of(fieldName, value);
                        } else if ("io.debezium.time.MicroTime".equals(type)) {
                            // for time
                            String value = LocalTime.ofSecondOfDay((Long.valueOf(objVal.toString())) / 1000 / 1000).toString();
                            // Microseconds past midnight become whole seconds, e.g. 3723000000
                            // gives "01:02:03"; the fraction is dropped.
                            return Pair.of(fieldName, value);
                        }
                    }
                    // Nulls, other types and zoned values without T are stored as read.
                    return Pair.of(fieldName, struct.get(fieldName));

                }).collect(HashMap::new, (m, p) -> m.put(p.getKey(), p.getValue()), HashMap::putAll);
        // The mutable collect above uses HashMap.put, which accepts the null values that
        // Collectors.toMap would reject. Only UPDATE, CREATE and DELETE get a P_TAG_IUD marker;
        // snapshot reads and other operations get none.
        if ("UPDATE".equals(operation.name())) {
            payload.put("P_TAG_IUD", "U");
        } else if ("CREATE".equals(operation.name())) {
            payload.put("P_TAG_IUD", "I");
        } else if ("DELETE".equals(operation.name())) {
            payload.put("P_TAG_IUD", "D");
        }

        Document document = new Document(payload);

        return document;
    }

    public void monitor() {

    }
}
