package com.melritec.nsh;

import android.view.View;

/** A platform component that JS shows by its name. */
interface NshComponent {
  /** The view the component shows. */
  View view();

  /** Sets prop {@code name} from JS. */
  void setProp(String name, Object value);
}
