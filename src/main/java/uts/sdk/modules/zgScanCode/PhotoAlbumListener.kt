/*
 * Click listener that opens the system image picker and starts it for a result on the stored host
 * activity, tagged with the shared companion REQUEST_CODE.
 */
package uts.sdk.modules.zgScanCode

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.view.View

class PhotoAlbumListener(activity: Activity): View.OnClickListener {

    var host: Activity? = null
		override fun onClick(v: View) {
      // 从系统相册选择照片
			val innerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
			this.host?.startActivityForResult(innerIntent, REQUEST_CODE) // 传入的请求码可区别启动的 Activity
		}

  companion object {

    var REQUEST_CODE = 1
  }
  init {
    host = activity
  }
}
