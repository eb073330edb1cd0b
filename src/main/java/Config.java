// 编译配置
public final class Config {
	public static final int fontHeight = 9;		//字体高度，与 k13.hex 一致
	public static final int lineSpacing = 4;	//行间距
	public static boolean debug = false;		//调试版：* 键或点左上角跳关
}
