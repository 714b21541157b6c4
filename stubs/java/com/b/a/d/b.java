// Replacement for the obfuscated xUtils 2 DbException (com.b.a.d.b): the checked exception of the
// SQLite ORM in com.b.a.b_2; not the original library.
package com.b.a.d;

public class b extends Exception {
    private static final long serialVersionUID = 1L;

    public b() {
    }

    public b(String message) {
        super(message);
    }

    public b(Throwable cause) {
        super(cause);
    }

    public b(String message, Throwable cause) {
        super(message, cause);
    }
}
