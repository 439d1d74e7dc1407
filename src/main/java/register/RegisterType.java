/*
 * The two registration kinds, pwd and huawei, known only by these constant names.
 */
package register;

public enum RegisterType {
    pwd, huawei
}
