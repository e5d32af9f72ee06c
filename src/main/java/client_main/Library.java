/*
 * Scans the Library folder under the program path for jar files and registers each jar that
 * contains a class whose name ends in GameInfo and exposes getGameName and getGameVersion. For
 * each such jar it records, keyed by the game type that getGameName returns, the package, the file
 * name without ".jar", the version and a URLClassLoader. Later calls take a game type and resolve
 * "<package>.<className>" through that loader to construct objects, list constructors or invoke
 * public methods by reflection. loadLibrary must run first, because it sets libDir and fills the
 * maps. closeAll closes and unregisters every loader and empties all four maps, so loadLibrary has
 * to run again before any further lookup.
 */
package client_main;

import client.I18n;
import client.Message;
import client.ProgramPath;
import client.Version;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class Library {

	//	Libraryフォルダ
	private File libDir;
	//	ゲーム種類とパッケージネームが書かれたMap
	private Map<String, String> GameTypeToPackageName = new HashMap<String, String>();
	//	ゲーム種類とファイルネームが書かれたMap
	private Map<String, String > GameTypeToFileName = new HashMap<String, String>();
	// Per-library version (from GameInfo.getGameVersion), used to detect the
	// same game provided by two different jars.
	private Map<String, String> GameTypeToVersion = new HashMap<String, String>();

	// クラスローダ:ゲーム種類をキーに保存
	private Map<String, URLClassLoader> ClassLoaders = new HashMap<>();


	/**
	 * libDir stays null until loadLibrary runs, and the maps start empty, so no lookup method can
	 * succeed before that call.
	 */
	Library() {
	}

	/**
	 * Returns the package recorded for the game type, or null for a type never loaded; the
	 * controller uppercases it to build class names, e.g. "naichi" becomes "NAICHI_UI".
	 */
	String changeGTtoPN(String gameType) {
		return GameTypeToPackageName.get(gameType);
	}

	/**
	 * Returns the jar name without ".jar", e.g. "NAICHI" for NAICHI.jar, or null for an unknown
	 * type.
	 */
	String changeGTtoFN(String gameType) {
		return GameTypeToFileName.get(gameType);
	}

	// =========================
	//  ★ライフサイクル
	// =========================

	/** ロードしたライブラリ(クラスローダ)をすべて閉じ、キャッシュをクリアする */
	void closeAll() {

		// 1) 全クラスローダを閉じる
		for (var e : ClassLoaders.entrySet()) {
			// The loader is unregistered before it is closed, so I18n no longer searches bundles
			// through a closed loader; a failed close is ignored and the loop goes on.
			try {
				I18n.unregisterClassLoader(e.getValue());
				e.getValue().close();
			} catch (IOException ignore) {}
		}
		// 2) キャッシュとマップをクリア
		ClassLoaders.clear();
		// With every map empty, getOrCreateClassLoader and changeGTtoPN return nothing usable
		// until loadLibrary fills them again.
		GameTypeToPackageName.clear();
		GameTypeToFileName.clear();
		GameTypeToVersion.clear();

		// 3) GC促し + 少し待つ
		System.gc();
		// The interrupt status is set again so a caller can still see that the thread was
		// interrupted during the 200 ms pause.
		try { Thread.sleep(200); } catch (InterruptedException ignore) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * After loadLibrary every listed game type already has a cached loader, so this returns it;
	 * the create path only runs for a type missing from ClassLoaders, and it builds the jar path
	 * from libDir and the recorded file name, caches the new loader and registers it with I18n.
	 */
	private URLClassLoader getOrCreateClassLoader(ClassLoader cloader, String gameType) throws Exception{
		if (ClassLoaders.containsKey(gameType)){
			return ClassLoaders.get(gameType);
		}
		String filename   = this.GameTypeToFileName.get(gameType);

        // jar file
        File jarFile = new File(this.libDir.getAbsolutePath() + File.separator + filename + ".jar");
		URL[] urls   = { jarFile.toURI().toURL() };
		// ★ URLClassLoader を ClassLoader として生成
		URLClassLoader classloader = new URLClassLoader(urls, cloader);
		ClassLoaders.put(gameType, classloader);
		// Register with I18n so bundles inside this jar are visible to ResourceBundle.
		I18n.registerClassLoader(classloader);
		return classloader;
	}

	private Class<?> resolveClass(ClassLoader cloader,String gameType, String className) throws Exception {
		String  package_name = this.GameTypeToPackageName.get(gameType);
		URLClassLoader classloader = getOrCreateClassLoader(cloader,gameType);
		// Example: package "cg" and class "CG_Room" give "cg.CG_Room"; initialize=true runs the
		// class's static initialisers on its first resolution through this game's loader.
		return Class.forName(String.format("%s.%s", package_name, className), true, classloader);

	}
    /**
     * 指定のゲーム種類（Library 内のJAR）から、指定クラスのインスタンスを new して返す。
     */
	Object loadClass(ClassLoader cloader,String gameType, String className, Class<?>[] parameterTypes, Object[] initargs) throws Exception {
		// The file name is read only for the error message below.
		String filename = this.GameTypeToFileName.get(gameType);
		try {
			Class<?> classToLoad = resolveClass(cloader,gameType, className);
			Object instance      = null;
			// A null parameterTypes selects the public no-argument constructor; otherwise a public
			// constructor with exactly these parameter types must exist, and initargs must match
			// it in count and type.
			if (parameterTypes == null) {
				instance = classToLoad.getConstructor().newInstance();
			}
			else{
				instance = classToLoad.getConstructor(parameterTypes).newInstance(initargs);
			}

			return instance;
		} catch (Exception e) {
			// The stack trace and the jar/class names are logged here, then the exception is
			// rethrown so the caller can show its own dialog.
			Message.printError(ExceptionUtils.getStackTrace(e));
			Message.printError("%s.jar ERROR %s constructor",filename,className);
			throw e;
		}
	}

	/**
	 * コンストラクタを呼ばずに、既存インスタンス上の **任意の public メソッド** を実行する。
	 *
	 * @param gameType   例: "CG"/"NAICHI"
	 * @param className  メソッドが定義されているクラス (例: "CG_Room" / "NAICHI_UI")
	 * @param target     (static は null、instance は既存インスタンス)
	 * @param methodName 実行したいメソッド名
	 * @param parameterTypes 引数の型 (無引数なら null)
	 * @param args       呼び出し引数 (無引数なら null)
	 * @return メソッドの戻り値（void の場合は null）
	 * @throws Exception 解決・呼び出しに失敗した場合
	 */
	Object invokeClassMethod(ClassLoader cloader, String gameType, String className,
						Object target, String methodName,
						Class<?>[] parameterTypes,
						Object[] args) throws Exception {
		String filename = this.GameTypeToFileName.get(gameType);
		try {
			Class<?> classToLoad = resolveClass(cloader,gameType,className);
			// getMethod finds only public methods, inherited ones included; a null parameterTypes
			// means no arguments, and a null target works only for a static method.
			Method method = classToLoad.getMethod(methodName, parameterTypes);
			return method.invoke(target,args);
		} catch (Exception e) {
			Message.printError(ExceptionUtils.getStackTrace(e));
			Message.printError("%s.jar ERROR %s %s Method",filename,className,methodName);
			throw e;
		}
	}

	private Constructor[] getConstructors(ClassLoader cloader, String gameType, String className) throws Exception {
		String filename = this.GameTypeToFileName.get(gameType);
		try {
			Class<?> classToLoad = resolveClass(cloader,gameType,className);
			// Only public constructors are returned, in no guaranteed order.
			return classToLoad.getConstructors();
		} catch (Exception e) {
			Message.printError(ExceptionUtils.getStackTrace(e));
			Message.printError("%s.jar ERROR %s getConstructors",filename,className);
			throw e;
		}
	}

    /**
     * Returns the game types in the order their jars were accepted; the maps are not cleared
     * first, so after closeAll this starts from an empty state, while a second call without
     * closeAll treats already loaded games as duplicates.
     */
    ArrayList<String> loadLibrary(ClassLoader cloader) throws Exception {
        this.libDir = new File(String.format("%s%s%s", ProgramPath.getProgramPath(), File.separator, "Library"));

		// ゲームの種類を入っているArrayList
		ArrayList<String> gameList = new ArrayList<String>();

        // Libraryフォルダが無ければエラー
        if (!libDir.exists() || !libDir.isDirectory()) {
            // A missing folder gives an empty list instead of an exception.
            Message.printError("Library folder is not found");
            Message.printError("%s", this.libDir.getAbsolutePath());
            return gameList;
        } else {

            // listFiles gives only the top level and returns null on an I/O error; in that case
            // the fallback walks the whole tree and keeps regular files from subfolders too.
            File[] fList = libDir.listFiles();
            if (fList == null){
                // list folder
                try (Stream<Path> paths = Files.walk(Paths.get(this.libDir.getAbsolutePath()))) {
                    // 下位階層の全てのファイルに対して処理
                    fList = paths.filter(Files::isRegularFile) // 通常ファイルのみフィルタリング
                                .map(Path::toFile) // PathオブジェクトからFileオブジェクトへの変換
                                .toArray(File[]::new); // File[]に変換
                }
            }
	
	
            if(fList != null && fList.length != 0){
	
                for (File f : fList) {
	
                    // jar file
					if (f.getName().endsWith(".jar")) {
						String packageName = null;
						String className   = "GameInfo";
						int    classCount  = 0;
						boolean hasGameInfoClass = false;

						// 関数を抜けても、クラスローダは生かしておきたい → このスコープで保持
						URLClassLoader cl = null;

						// ① GameInfo.class の有無と packageName 抽出（Closeable は try で自動クローズ）
						try (JarFile jarFile = new JarFile(f.getAbsolutePath())) {
							Enumeration<JarEntry> e = jarFile.entries();

							// JAR をそのまま URL として渡す
							URL[] urls = { f.toURI().toURL() };

							// ★ URLClassLoader を ClassLoader として生成
							cl = new URLClassLoader(urls, cloader);

							while (e.hasMoreElements()) {
								JarEntry je = e.nextElement();
								if (je.isDirectory()) continue;
								if (je.getName().endsWith(".class")) {
									// The loop stops at the first GameInfo match, so classCount
									// counts the class entries seen up to that point, not all
									// classes in the jar.
									classCount++;
									// ".class" を除去してドット区切りへ
									String innerClassName = je.getName().substring(0, je.getName().length() - ".class".length());
									innerClassName = innerClassName.replace('/', '.');

									// GameInfo があるかチェック（末尾が一致するか）
									if (innerClassName.endsWith(className)) {
										hasGameInfoClass = true;
										// 先頭の "." まで切って packageName を得る（無名パッケージは "" で、下で除外される）
										packageName = innerClassName.substring(0, Math.max(innerClassName.indexOf("."), 0));
										break;
									}
								}
							}
						} catch (Exception e) {
							// try-with-resources により JarFile は自動クローズされる
							Message.printError(ExceptionUtils.getStackTrace(e));
							if (cl != null) {
								try { cl.close(); } catch (IOException ignore) {}
							}
							// Rethrowing ends the whole scan with no list returned, while the maps
							// and loaders of jars accepted earlier stay registered.
							throw e;
						}

						// ② GameInfo が含まれていればクラスをリフレクション取得
						if (hasGameInfoClass) {
							try {
								// 目的: "<package>.GameInfo" を対象 JAR のクラスローダ(cl)で解決する
								// 作法: Class.forName(name, initialize, classLoader)
								Class<?> classToLoad = Class.forName(String.format("%s.%s", packageName, "GameInfo")
									, true  // 初期化を行う（static イニシャライザ含む）
									, cl    // JAR 直ロードの URLClassLoader
								);


								//必要なメソッドが存在するかを確認
								boolean existGetGameNameMethod = false;
								boolean existGetGameVersionMethod = false;
								// Only method names are checked here; parameters and static-ness
								// are checked by the getMethod and invoke(null) calls below, whose
								// failures go to the catch.
								for(Method m : classToLoad.getMethods()) {
									 if(!existGetGameNameMethod && m.getName().equals("getGameName")) {
										 existGetGameNameMethod = true;
									 }
									 else if(!existGetGameVersionMethod &&  m.getName().equals("getGameVersion")) {
										 existGetGameVersionMethod  = true;
									 }
									 
									 if(existGetGameNameMethod && existGetGameVersionMethod) break;
								}
								// The message is the missing method's name, which the catch below
								// prints.
								if(!existGetGameNameMethod) throw new Exception("getGameName");
								if(!existGetGameVersionMethod) throw new Exception("getGameVersion");

								// GetGameName メソッドを呼び出して、このライブラリの「ゲーム種別名」を取得
								Method method   = classToLoad.getMethod("getGameName");
								// invoke(null) needs a static method, and the cast needs a String
								// result; either failure lands in the catch below.
								String gameType = (String)method.invoke(null);
								// このライブラリの「バージョン」も取得（同じゲームを持つ2つのjarを見分けるため）
								String gameVersion = (String)classToLoad.getMethod("getGameVersion").invoke(null);

								// 同じ種類のゲームを提供するjarが既にロード済みなら、新しい方のバージョンを採用する。
								// （同値なら先行を保持。）
								if (ClassLoaders.containsKey(gameType)) {
									String existingVer = GameTypeToVersion.get(gameType);
									boolean keepExisting;
									try {
										// Equal versions keep the jar seen first, and the order of
										// jars comes from the directory listing, which is not
										// guaranteed.
										keepExisting = new Version(existingVer).compareTo(new Version(gameVersion)) >= 0;
									} catch (IllegalArgumentException ve) {
										keepExisting = true; // バージョン解析に失敗したら既存のものを保持
									}
									if (keepExisting) {
										Message.printError("Duplicate game jar for '%s' (kept %s, ignored %s in %s)",
												gameType, existingVer, gameVersion, f.getName());
										// The rejected loader was never registered with I18n, so
										// closing it is enough.
										try { cl.close(); } catch (IOException ignore) {}
										continue; // 既存のものを維持
									}

									// 新しい方: 古い方のクラスローダを閉じて、新しい方に置き換える
									Message.printError("Duplicate game jar for '%s' (replaced %s with newer %s in %s)",
											gameType, existingVer, gameVersion, f.getName());
									// The old loader is unregistered and closed; its package, file
									// name and version entries are overwritten by the puts below.
									URLClassLoader oldCl = ClassLoaders.get(gameType);
									if (oldCl != null) {
										I18n.unregisterClassLoader(oldCl);
										try { oldCl.close(); } catch (IOException ignore) {}
									}
									// The game type stays in the list once, at the position of the
									// newer jar.
									gameList.remove(gameType); // 既存を外し、新しい方を後で追加
								}

								// ★ キャッシュに登録（pkg / fileName / classloader / version）
								GameTypeToPackageName.put(gameType, packageName);
								// ファイル名は拡張子 ".jar" を除去して登録（例: "NAICHI.jar" → "NAICHI"）
								GameTypeToFileName.put(gameType, f.getName().substring(0, f.getName().length() - ".jar".length()));
								GameTypeToVersion.put(gameType, gameVersion);
								// From here the loader is closed only by closeAll or when a newer
								// duplicate replaces it.
								ClassLoaders.put(gameType, cl);
								// Register this library's classloader with I18n so its bundles are visible.
								I18n.registerClassLoader(cl);

								// ログ出力 / リストに追加
								Message.printInfo("GameName: %s, Version: %s, ClassCount: %d", gameType, gameVersion, classCount);

								gameList.add(gameType);

							} catch (Exception e) {
								//GameInfoに必要なメソッドが無ければ排除
								Message.printError("Can not find '%s' Method in GameInfo.class", e.getMessage());
								// Any failure in this block, such as an unresolvable class, a
								// missing method or a non-String result, comes here; the jar's
								// loader is closed and the scan continues with the next file.
								try { cl.close(); } catch (IOException ignore) {}
							}
	
	
						} else {
							// GameInfo が無い JAR（= ゲーム本体ではない）
							Message.printError("jar file doesn't contain GameInfo.class");
							//不要なclとりあえずクローズ
							if(cl != null) {
								try {
									cl.close();
								} catch (IOException ignore) {}
							}
						}
                    }
                }

                return gameList;

            }
            else {
                return gameList;
            }
        
        }

    }

    /**
     * The first entry of getConstructors is used, so with several public constructors the one
     * chosen depends on that unordered array; args must fit it, or newInstance throws and the
     * error is logged and rethrown.
     */
    Object loadClass(ClassLoader cloader,String gameType, String className, Object[] args) throws Exception {
        Constructor[] con = getConstructors(cloader,gameType, className);
        // A class with no public constructors gives an empty array, reported with its class name
        // and game type.
        if (con == null || con.length == 0) {
            throw new Exception(String.format("No constructors found for class %s in game %s", className, gameType));
        }
        
        try {
            // コンストラクタを呼び出してインスタンスを作成
            return con[0].newInstance(args);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            Message.printError(ExceptionUtils.getStackTrace(e));
            throw e; // エラーが発生した場合、例外を投げる
        }
    }

}
