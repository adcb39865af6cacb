package com.selmelio.app.game
