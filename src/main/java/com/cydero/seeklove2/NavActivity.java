package com.cydero.seeklove2;

/**
 * 导航页 (应用的其他部分, 不在本注册流程内)
 */
public class NavActivity extends BaseActivity {
}
