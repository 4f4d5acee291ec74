/**
 * Command labels indexed by position; the order must stay fixed.
 */
public interface UiLabels {

    // General command labels shared across menus.
    public static final String labels[] = {
            "返回", "装备", "查看", "背包", "丢掉", "接受", "完成", "确定", "放弃", "出售",
            "购买", "学习", "操作", "卸下", "是", "否"
    };
}
