/*
 * Single callback through which mail addressee, content and transport events arrive.
 */
package ncase.query;

public interface MailListener {

    void mailUpdate(MailEvent evt);

}
