package io.github.dorrovio.mibandoplusbridge.fly

import androidx.appcompat.app.AppCompatActivity

/** The main screen; main-screen part B writes its pages. The tile opens it when the band link may not run. */
class MainActivity : AppCompatActivity()
