package enums;

/**
 * temp: a device account not yet bound; bind: a bound account.
 */
public enum UserType {
    temp, bind
}
