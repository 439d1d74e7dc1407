package app.permission;

/**
 * 权限检测结果.
 */

enum PermissionState {
    /**
     * 授权
     */
    GRANTED,
	
    /**
     * 拒绝
     */
    DENIED,
	
    /**
     * 未找到
     */
    NOT_FOUND
}
