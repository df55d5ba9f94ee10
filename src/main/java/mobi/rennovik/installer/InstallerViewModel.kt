/*
 * An empty ViewModel with no state or behavior of its own.
 */
package mobi.rennovik.installer

import androidx.lifecycle.ViewModel

class InstallerViewModel : ViewModel()
