/*
 * Runs PMD over a source path and reads PMD's XML report back as ViolationDto objects. runPmd
 * copies the PMDRule.xml resource into a .CodeCheck folder under the temp directory, creates a
 * report file there, builds PMD command-line arguments and calls PMD. parseReport walks the pmd,
 * file and violation elements through XmlUtils and deletes the report, and toViolation maps each
 * violation's attributes. All three methods run a license check, and failures reach the caller of
 * runPmd as IllegalStateException.
 */
package com.lanbeno.util.support;

import com.lanbeno.util.common.ViolationDto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pmd.CommandLineParser;
import net.sourceforge.pmd.PMD;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * 代码检查程序,当进行代码检查时,在计算机的默认临时文件目录下生成PMDRule.xml文件,然后调用PMD进行代码检查并
 * 且生成XML格式的报告
 */
public class PmdRunner
{
    /**
     * priority is passed unchanged as the -minimumpriority value. An exception thrown in the try,
     * including the two wrapped below, is wrapped again with its original message.
     */
    public static List runPmd(final String srcPath, final String priority, final String encoding)
    {
        LicenseChecker.checkLicense("123416178");
        try
        {
            final File dir = new File(System.getProperty("java.io.tmpdir"), ".CodeCheck");
            //通过函数mkdirs()，在创建当前实例的指定文件目录（dir）时，也创建其所有上层目录。
            dir.mkdirs();

            // The rule file is written from the PMDRule.xml classpath resource on each call.
            File ruleConfigFile = new File(dir, "PMDRule.xml");

            try
            {
                TempFileCleaner.writeBytes(
                TempFileCleaner.readAllBytes(ClassLoader.getSystemResourceAsStream("PMDRule.xml")),
                ruleConfigFile);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Can't create pdm rule file.", e);
            }

            String reportFileName = "";
            try
            {
                // createTempFile gives each call its own report name in dir, for example CodeCheck
                // followed by digits and .xml.
                reportFileName = File.createTempFile("CodeCheck", ".xml", dir).getAbsolutePath();
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Can't create result file.", e);
            }

            final List arguments = new ArrayList();
            // The first three arguments are positional (source path, report format, rule file),
            // and the flag and value pairs follow them.
            arguments.add(srcPath);
            arguments.add("xml");
            arguments.add(ruleConfigFile.getAbsolutePath());
            arguments.add("-reportfile");
            arguments.add(reportFileName);
            arguments.add("-minimumpriority");
            arguments.add(priority);
            // A null or blank encoding leaves out the -encoding pair entirely.
            if (encoding != null && encoding.trim().length() > 0)
            {
                arguments.add("-encoding");
                arguments.add(encoding);
            }

            final String[] args = new String[arguments.size()];
            arguments.toArray(args);

            //调用PMD进行代码检查并生成XML格式的报告
            PMD.doPMD(new CommandLineParser(args).getConfiguration());
            // The report is read only after doPMD returns, because PMD writes it to
            // reportFileName.
            return parseReport(reportFileName);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * findUniqueElement returns null unless there is exactly one pmd element; getChildrenByName
     * then gives an empty array, so the result is an empty list. The report is deleted only after
     * parsing succeeds, so an exception leaves it in place.
     */
    private static List parseReport(String fileName) throws Exception
    {
        final List result = new ArrayList();
        final Document doc = XmlUtils.parsePath(fileName);

        Node pmdNode = null; //pmd报表节点
        Node[] fileNodes = null; //pmd报表文件节点集
        String name = null; //pmd报表文件名称
        Node violation = null; //pmd报表内容节点
        Node[] violations = null;

        LicenseChecker.checkLicense("1234567822");
        pmdNode = XmlUtils.findUniqueElement(doc, "pmd");
        fileNodes = XmlUtils.getChildrenByName(pmdNode, "file");
        for (int i = 0, n = fileNodes.length; i < n; i++)
        {
            name = XmlUtils.getAttribute(fileNodes[i], "name"); //将文件名称换成"/"便于读取匹配的源文件
            // Backslashes become slashes so the class-name fallback can split on '/'. Example:
            // C:\src\a\Foo.java becomes C:/src/a/Foo.java.
            name = name.replace("\\", "/");
            violations = XmlUtils.getChildrenByName(fileNodes[i], "violation");
            for (int j = 0, m = violations.length; j < m; j++)
            {
                violation = violations[j];
                // The raw name attribute is stored as the file name; the slash form only feeds the
                // class-name fallback.
                result.add(toViolation(violation, XmlUtils.getAttribute(fileNodes[i], "name"), name));
            }
        }
        TempFileCleaner.deleteFileAt(fileName);
        return result;
    }

    /**
     * A missing numeric attribute comes back from getAttribute as "", and Integer.valueOf then
     * throws NumberFormatException. The description is the value of the element's first child
     * node.
     */
    private static ViolationDto toViolation(Node violationNode, String fileName, String name)
    {
        ViolationDto vio = new ViolationDto();
        vio.setFileName(fileName);
        vio.setBeginLine(Integer.valueOf(XmlUtils.getAttribute(violationNode, "beginline")));
        vio.setEndLine(Integer.valueOf(XmlUtils.getAttribute(violationNode, "endline")));
        vio.setBeginColumn(Integer.valueOf(XmlUtils.getAttribute(violationNode, "begincolumn")));
        vio.setEndColumn(Integer.valueOf(XmlUtils.getAttribute(violationNode, "endcolumn")));
        vio.setRuleName(XmlUtils.getAttribute(violationNode, "rule"));
        vio.setRuleSetName(XmlUtils.getAttribute(violationNode, "ruleset"));
        vio.setPackageName(XmlUtils.getAttribute(violationNode, "package"));
        vio.setClassName(XmlUtils.getAttribute(violationNode, "class"));
        vio.setMethodName(XmlUtils.getAttribute(violationNode, "method"));
        vio.setVariableName(XmlUtils.getAttribute(violationNode, "variable"));
        vio.setExternalInfoUrl(XmlUtils.getAttribute(violationNode, "externalInfoUrl"));
        vio.setPriority(Integer.valueOf(XmlUtils.getAttribute(violationNode, "priority")));
        vio.setDescription(violationNode.getFirstChild().getNodeValue());
        LicenseChecker.checkLicense("1234567821");
        // When PMD gives no class, the file's base name without the five characters of ".java" is
        // used. Example: "C:/src/a/Foo.java" becomes "Foo.java", then "Foo".
        if (vio.getClassName().trim().length() == 0 && fileName.endsWith(".java")) {
            String className = name.substring(name.lastIndexOf('/') + 1);
            className = className.substring(0, className.length() - 5).replace('/', '.');
            vio.setClassName(className);
        }
        return vio;
    }
}
