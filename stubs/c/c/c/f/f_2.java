// Stand-in for the sign-in service's user under its shrunk name.
package c.c.c.f;

public final class f_2 {

    private final String accountName;

    public f_2(String accountName) {
        this.accountName = accountName;
    }

    /** account name */
    public String c() {
        return accountName;
    }
}
