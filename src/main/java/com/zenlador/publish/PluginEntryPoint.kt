package com.zenlador.publish

import cn.hutool.system.SystemUtil

val separator = if (SystemUtil.getOsInfo().isWindows) "\\" else "/"
