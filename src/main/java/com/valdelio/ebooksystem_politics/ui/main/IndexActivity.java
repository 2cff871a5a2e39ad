package com.valdelio.ebooksystem_politics.ui.main;

/**
 * 首页：与主界面相同
 */
public class IndexActivity extends MainPortalActivity {
}
