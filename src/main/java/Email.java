/*
 * Object stored as a document: its id identifies it, subject is indexed and stored, and date is
 * only indexed.
 */
import java.util.Date;

import lombok.Data;
import zdb.client.annotations.Document;
import zdb.client.annotations.ID;
import zdb.client.annotations.Index;

@Data
@Document
public class Email {

    @ID
    private String id;

    @Index(stored = true)
    private String subject;

    @Index
    private Date date;
}
