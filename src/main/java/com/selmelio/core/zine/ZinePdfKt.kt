package com.selmelio.core.zine
