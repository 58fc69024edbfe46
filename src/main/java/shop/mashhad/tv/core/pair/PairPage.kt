/*
 * Builds the HTML pages that the pairing server sends to the phone: the credentials form, the
 * confirmation after a successful send, and the expired-code page. Each public method produces
 * only the page body and passes it to frame, which wraps it in one shared right-to-left document
 * with inline styles. The server passes form a code from the query string or from a rejected form,
 * and an optional error key. That code is the only caller-supplied value placed in the markup, so
 * it goes through esc first.
 */
package shop.mashhad.tv.core.pair

object PairPage {
    fun form(code: String?, error: String? = null): String {
        // Only the keys "code" and "missing" produce a warning paragraph. Null or any other key
        // gives an empty string, so no warning is shown.
        val notice = when (error) {
            "code" -> "<p class=\"warn\">الرمز غير صحيح. انظر إلى الرمز الظاهر على التلفزيون.</p>"
            "missing" -> "<p class=\"warn\">املأ عنوان الخادم واسم المستخدم وكلمة المرور.</p>"
            else -> ""
        }

        // A null or blank code shows a visible input limited to six characters, for the user to
        // type. Any other code is carried in a hidden field, escaped because it comes from the
        // request, so the user is not asked for it again.
        return frame(
            """
            <p>أدخل بيانات مصدرك هنا، وتُرسل مباشرة إلى التلفزيون عبر شبكة البيت.</p>
            $notice
            <form method="post" action="/" autocomplete="off">
            ${
                if (code.isNullOrBlank()) {
                    """<label for="code">الرمز الظاهر على التلفزيون</label><input id="code" name="code" class="ltr" inputmode="numeric" autocomplete="one-time-code" maxlength="6" required>"""
                } else {
                    """<input type="hidden" name="code" value="${esc(code)}">"""
                }
            }
            <label for="server">عنوان الخادم</label>
            <input id="server" name="server" class="ltr" inputmode="url" autocapitalize="off" spellcheck="false" placeholder="example.com:8080" required>
            <label for="user">اسم المستخدم</label>
            <input id="user" name="user" class="ltr" autocapitalize="off" spellcheck="false" required>
            <label for="pass">كلمة المرور</label>
            <input id="pass" name="pass" type="password" class="ltr" required>
            <button type="submit">إرسال إلى التلفزيون</button>
            </form>
            <p class="note">لا تمر هذه البيانات على أي موقع ولا تُحفظ في أي خادم. تذهب من هاتفك إلى جهازك فقط، والتطبيق لا يوفّر أي محتوى.</p>
            """.trimIndent(),
        )
    }

    /**
     * Shown once a submission has been accepted. It contains no form, so nothing further can be
     * sent from this page.
     */
    fun done(): String {
        return frame(
            """
            <p>تم الإرسال. تابع على التلفزيون.</p>
            <p class="note">يمكنك إغلاق هذه الصفحة.</p>
            """.trimIndent(),
        )
    }

    /**
     * Also used as the body of the 404, 403 and 400 replies, so every rejected request sees the
     * same expired-code message.
     */
    fun closed(): String {
        return frame(
            """
            <p class="warn">انتهت صلاحية هذا الرمز. اعرض رمزًا جديدًا على التلفزيون وامسحه مرة أخرى.</p>
            """.trimIndent(),
        )
    }

    /**
     * The body is inserted as-is, not escaped, so callers must pass ready-made markup. The robots
     * meta tag asks search engines not to index the page.
     */
    private fun frame(body: String): String {
        return """
<!doctype html>
<html lang="ar" dir="rtl"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<meta name="robots" content="noindex">
<title>مشهد</title>
<style>
body{margin:0;background:#0B1530;color:#F4EBDD;font-family:system-ui,-apple-system,"Segoe UI",Tahoma,sans-serif}
main{max-width:440px;margin:0 auto;padding:28px 18px}
h1{font-size:30px;margin:0 0 4px}
.latin{color:#D8A84B;letter-spacing:2px;font-size:13px;margin:0 0 18px}
p{color:#AEB8C9;line-height:1.7;margin:0 0 16px}
label{display:block;margin:14px 0 6px;font-weight:600}
input{width:100%;box-sizing:border-box;padding:13px 14px;border-radius:10px;border:2px solid #AEB8C9;background:#14213D;color:#F4EBDD;font-size:17px}
input:focus{outline:none;border-color:#D8A84B}
input.ltr{direction:ltr;text-align:left}
button{margin-top:22px;width:100%;padding:14px;border:0;border-radius:10px;background:#D8A84B;color:#0B1530;font-size:18px;font-weight:700}
.note{font-size:13px;margin-top:18px}
.warn{color:#D8A84B}
</style></head><body><main>
<h1>مشهد</h1><div class="latin">MASHHAD</div>
$body
</main></body></html>
        """.trimIndent()
    }

    /**
     * "&" is replaced first. Done later, it would re-escape the entities just produced, turning
     * "<" into "&amp;lt;".
     */
    private fun esc(text: String): String {
        // Example: a code of a"b becomes a&quot;b, so it cannot end the hidden input's value
        // attribute early.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }
}
