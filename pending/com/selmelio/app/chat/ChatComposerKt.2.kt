package com.selmelio.app.chat
