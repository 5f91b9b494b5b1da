package com.cydero.seeklove2;

/**
 * 主页 (应用的其他部分, 不在本注册流程内)
 */
public class MainActivity extends BaseActivity {
}
