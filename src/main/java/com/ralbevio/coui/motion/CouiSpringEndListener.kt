package com.ralbevio.coui.motion
