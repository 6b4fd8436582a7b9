package com.selnevel.utils;

import com.elrerel.base.Logger;

// 日志，与 Logger 同一份实现
public class LogUtil extends Logger {
}
