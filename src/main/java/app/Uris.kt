/*
 * Helpers that read a content Uri's display name and byte size through the ContentResolver, test a
 * file extension, open a truncating output stream and clean text into a file name. Each lookup
 * queries one OpenableColumns column. On failure it returns a fallback instead of throwing: the
 * Uri text for names and -1 for sizes. has_ext builds on get_display_name, so for non-file Uris it
 * costs a provider query.
 */
package app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream
import java.util.Locale
import kotlin.jvm.JvmStatic

object Uris {
	@JvmStatic
	suspend fun get_display_name (context: Context, uri: Uri): String {
		try {
			val cursor = context.contentResolver.query (uri, arrayOf (
				OpenableColumns.DISPLAY_NAME), null, null, null)
			if (cursor == null) {
				return uri.toString ()
			}
			// use closes the cursor on every exit, including the early return inside it; an empty
			// cursor falls through to the Uri text below.
			cursor.use {
				if (it.moveToFirst ()) {
					return it.getString (it.getColumnIndex (OpenableColumns.DISPLAY_NAME))
				}
			}
		} catch (ex: Throwable) {
			// Any failure, such as a missing column, is logged and swallowed, so callers still get
			// a string.
			Log.e ("APKS#201/7.4.4", ex.message, ex)
		}
		return uri.toString ()
	}

	@JvmStatic
	suspend fun get_size (context: Context, uri: Uri): Long {
		try {
			// File Uris with no authority are measured on disk, skipping the provider query;
			// File.length gives 0 for a missing file.
			if (("file" == uri.scheme) && (TextUtils.isEmpty (uri.authority))) {
				return File (uri.path).length ()
			}
			val cursor = context.contentResolver.query (uri, arrayOf (
				OpenableColumns.SIZE), null, null, null)
			if (cursor == null) {
				return -1L
			}
			cursor.use {
				if (it.moveToFirst ()) {
					return it.getLong (it.getColumnIndex (OpenableColumns.SIZE))
				}
			}
		} catch (ex: Throwable) {
			Log.e ("APKS#201/7.4.4", ex.message, ex)
		}
		// -1 marks an unknown size, whether from a null cursor, an empty cursor or a caught error.
		return -1L
	}
	
	@JvmStatic
	suspend fun has_ext (context: Context, uri: Uri, ext: String): Boolean {
		val name = (if (uri.scheme == "file") (uri.toString ()) else (get_display_name (context, uri))).lowercase (Locale.ROOT)
		return (name.endsWith (".${ext.lowercase ()}"))
	}
	
	@JvmStatic
	@Throws (FileNotFoundException::class)
	fun open_output_stream (context: Context, uri: Uri): OutputStream? {
		// Mode "wt" opens for writing and truncates any existing content.
		return context.contentResolver.openOutputStream (uri, "wt")
	}
	
	/**
	 * 将字符串转换为安全的文件名，替换或移除非法字符。
	 * - 移除首尾空白。
	 * - 将已知的非法文件系统字符 (如 / \ : * ? " < > |) 及控制字符替换为连字符 (-)。
	 * - 移除开头和结尾的点 (.)。
	 * - 将多个连续的连字符合并为一个。
	 * - 如果结果为空，则返回 "unnamed"。
	 * 注意：此函数不处理操作系统特定的保留名称 (如 Windows 的 CON, PRN, AUX 等)。
	 *
	 * @param s 输入的原始字符串。
	 * @return 清理后的安全文件名字符串。
	 */
	@JvmStatic
	fun to_safe_file_name (s: String): String {
		var name = s.trim () // 移除首尾空白
		
		// 定义 Android (及多数文件系统) 中通常需要避免的非法字符
		// / 是路径分隔符，\ 在某些上下文中有特殊含义
		// : * ? " < > | 是常见的非法或危险字符
		// 控制字符 (\x00-\x1F) 同样替换
		val pattern = "[<>:\"/\\\\|?*\\x00-\\x1F]".toRegex()
		// Example: " ..a/b:c.. " trims to "..a/b:c..", becomes "..a-b-c.." here, then loses its
		// edge dots to give "a-b-c".
		name = pattern.replace (name, "-") // 将非法字符替换为连字符
		
		// 移除开头和结尾的点（有些文件系统不允许以点开头）
		name = name.replace ("^[.]+|[.]+$".toRegex (), "")
		
		// 将多个连续的连字符合并为一个
		name = name.replace ("-+".toRegex (), "-")
		
		// 再次移除首尾空白
		name = name.trim ()
		
		// 如果最终为空，返回默认名称
		return if (name.isEmpty ()) "unnamed" else name
	}
	
}
