<?xml version="1.0" encoding="UTF-8"?>
<!-- Transforms the styled document (css:root, css:pages, css:page-sequence, the elements with their
     css:* properties and the generated css:* elements) to XSL-FO. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="2.0"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:fox="http://xmlgraphics.apache.org/fop/extensions"
    xmlns:css="http://www.w3.org/1998/CSS"
    xmlns:chfox="http://www.valtevik.com/chemistry/extensions/fop"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:ch="urn:chemistry:functions"
    xmlns:x="adobe:ns:meta/"
    xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"
    xmlns:dc="http://purl.org/dc/elements/1.1/"
    exclude-result-prefixes="css chfox xs ch">
  <xsl:output method="xml" indent="no"/>

  <xsl:param name="generate-named-destinations" select="true()"/>
  <xsl:param name="drop-block-margins-at-page-boundary" select="true()"/>

  <!-- The css:* properties written as FO properties of the same name. -->
  <xsl:variable name="same-name" select="('color', 'background-color', 'font-family', 'font-size', 'font-weight',
      'font-style', 'font-variant', 'line-height', 'text-align', 'text-align-last', 'text-indent',
      'letter-spacing', 'word-spacing', 'white-space', 'orphans', 'widows', 'visibility',
      'margin-left', 'margin-right', 'padding-top', 'padding-right', 'padding-bottom', 'padding-left',
      'border-top-width', 'border-right-width', 'border-bottom-width', 'border-left-width',
      'border-top-style', 'border-right-style', 'border-bottom-style', 'border-left-style',
      'border-top-color', 'border-right-color', 'border-bottom-color', 'border-left-color')"/>

  <xsl:key name="page-definition" match="css:pages/css:page" use="string(@name)"/>

  <!-- ===================================================================== Document -->
  <xsl:template match="/css:root">
    <fo:root>
      <!-- The language of the document root becomes the language of the PDF. -->
      <xsl:variable name="lang" select="(css:page-sequence/*[not(self::css:*)])[1]/(@xml:lang, @lang)[1]"/>
      <xsl:if test="$lang">
        <xsl:attribute name="xml:lang" select="$lang"/>
      </xsl:if>
      <fo:layout-master-set>
        <xsl:for-each-group select="css:page-sequence" group-by="ch:master(.)">
          <xsl:call-template name="page-masters">
            <xsl:with-param name="name" select="ch:page-name(@page)"/>
            <xsl:with-param name="master" select="current-grouping-key()"/>
            <xsl:with-param name="columns" select="ch:columns(.)"/>
          </xsl:call-template>
        </xsl:for-each-group>
      </fo:layout-master-set>
      <xsl:call-template name="declarations"/>
      <xsl:if test="//css:bookmark-label">
        <fo:bookmark-tree>
          <xsl:call-template name="bookmarks">
            <xsl:with-param name="items" select="css:page-sequence//*[not(self::css:*)][css:bookmark-label | css:before/css:bookmark-label]"/>
          </xsl:call-template>
        </fo:bookmark-tree>
      </xsl:if>
      <!-- The starts of the review ranges always get one: the review notes are placed at them. -->
      <xsl:for-each select="css:page-sequence//*[not(self::css:*)][@id or @xml:id][not(ancestor-or-self::*/@css:display = 'none')]
          [$generate-named-destinations or local-name() = 'oxy-range-start' or contains(concat(' ', @class, ' '), ' oxy-range-start ')]">
        <fox:destination internal-destination="{ch:id(.)}"/>
      </xsl:for-each>
      <xsl:apply-templates select="css:page-sequence"/>
    </fo:root>
  </xsl:template>

  <xsl:variable name="root" select="/css:root"/>

  <!-- The page name of a page sequence; the unnamed page is "". -->
  <xsl:function name="ch:page-name" as="xs:string">
    <xsl:param name="page"/>
    <xsl:sequence select="if ($page = 'css2fo-default' or empty(key('page-definition', string($page), $root))) then '' else string($page)"/>
  </xsl:function>

  <!-- The element whose column-count lays out the pages of a sequence in columns. -->
  <xsl:function name="ch:columns" as="element()?">
    <xsl:param name="sequence" as="element()"/>
    <xsl:sequence select="($sequence//*[@css:column-count castable as xs:integer][xs:integer(@css:column-count) > 1])[1]"/>
  </xsl:function>

  <!-- The page master of a sequence: its page name, and its columns when it has them. -->
  <xsl:function name="ch:master" as="xs:string">
    <xsl:param name="sequence" as="element()"/>
    <xsl:variable name="name" select="ch:page-name($sequence/@page)"/>
    <xsl:variable name="columns" select="ch:columns($sequence)"/>
    <xsl:sequence select="concat(if ($name = '') then 'default' else $name,
        if ($columns) then concat('-columns-', $columns/@css:column-count, '-', replace(ch:column-gap($columns), '[^\w.]', '_')) else '')"/>
  </xsl:function>

  <xsl:function name="ch:column-gap" as="xs:string">
    <xsl:param name="columns" as="element()"/>
    <xsl:sequence select="if (not($columns/@css:column-gap) or $columns/@css:column-gap = 'normal') then '1em' else $columns/@css:column-gap"/>
  </xsl:function>

  <!-- The definition of a page name and pseudo-class ("", "first", "left", "right"). -->
  <xsl:function name="ch:definition" as="element()?">
    <xsl:param name="name" as="xs:string"/>
    <xsl:param name="pseudo" as="xs:string"/>
    <xsl:variable name="all" select="key('page-definition', $name, $root)"/>
    <xsl:sequence select="($all[string(@pseudo) = $pseudo], $all[not(@pseudo)])[1]"/>
  </xsl:function>

  <xsl:function name="ch:property" as="xs:string?">
    <xsl:param name="definition" as="element()?"/>
    <xsl:param name="name" as="xs:string"/>
    <xsl:sequence select="$definition/css:property[@name = $name][last()]/@value"/>
  </xsl:function>

  <!-- A page master for each variant of a page name, and the sequence master that picks them. -->
  <xsl:template name="page-masters">
    <xsl:param name="name"/>
    <xsl:param name="master"/>
    <xsl:param name="columns"/>
    <xsl:for-each select="('', 'first', 'left', 'right')">
      <xsl:variable name="d" select="ch:definition($name, .)"/>
      <xsl:variable name="id" select="concat($master, '-', if (. = '') then 'any' else .)"/>
      <fo:simple-page-master master-name="{$id}"
          page-width="{(ch:property($d, 'page-width'), '8.5in')[1]}"
          page-height="{(ch:property($d, 'page-height'), '11in')[1]}">
        <xsl:variable name="top" select="(ch:property($d, 'margin-top'), '1in')[1]"/>
        <xsl:variable name="bottom" select="(ch:property($d, 'margin-bottom'), '1in')[1]"/>
        <xsl:variable name="left" select="(ch:property($d, 'margin-left'), '1in')[1]"/>
        <xsl:variable name="right" select="(ch:property($d, 'margin-right'), '1in')[1]"/>
        <fo:region-body margin-top="{$top}" margin-bottom="{$bottom}" margin-left="{$left}" margin-right="{$right}">
          <xsl:if test="ch:property($d, 'background-color')">
            <xsl:attribute name="background-color" select="ch:property($d, 'background-color')"/>
          </xsl:if>
          <xsl:if test="$columns">
            <xsl:attribute name="column-count" select="$columns/@css:column-count"/>
            <xsl:attribute name="column-gap" select="ch:column-gap($columns)"/>
          </xsl:if>
        </fo:region-body>
        <fo:region-before region-name="{$id}-top" extent="{$top}"/>
        <fo:region-after region-name="{$id}-bottom" extent="{$bottom}"/>
        <fo:region-start region-name="{$id}-left" extent="{$left}"/>
        <fo:region-end region-name="{$id}-right" extent="{$right}"/>
      </fo:simple-page-master>
    </xsl:for-each>
    <fo:page-sequence-master master-name="{$master}">
      <fo:repeatable-page-master-alternatives>
        <fo:conditional-page-master-reference page-position="first" master-reference="{$master}-first"/>
        <fo:conditional-page-master-reference odd-or-even="even" master-reference="{$master}-left"/>
        <fo:conditional-page-master-reference odd-or-even="odd" master-reference="{$master}-right"/>
      </fo:repeatable-page-master-alternatives>
    </fo:page-sequence-master>
  </xsl:template>

  <!-- The PDF title and author, from -oxy-pdf-meta-title and -oxy-pdf-meta-author. -->
  <xsl:template name="declarations">
    <xsl:variable name="title" select="(//css:oxy-pdf-meta-title)[1]"/>
    <xsl:variable name="author" select="(//css:oxy-pdf-meta-author)[1]"/>
    <xsl:if test="$title or $author">
      <fo:declarations>
        <x:xmpmeta>
          <rdf:RDF>
            <rdf:Description rdf:about="">
              <xsl:if test="$title">
                <dc:title><xsl:value-of select="ch:generated-text($title)"/></dc:title>
              </xsl:if>
              <xsl:if test="$author">
                <dc:creator><xsl:value-of select="ch:generated-text($author)"/></dc:creator>
              </xsl:if>
            </rdf:Description>
          </rdf:RDF>
        </x:xmpmeta>
      </fo:declarations>
    </xsl:if>
  </xsl:template>

  <!-- ===================================================================== Page sequences -->
  <xsl:template match="css:page-sequence">
    <xsl:variable name="name" select="ch:page-name(@page)"/>
    <xsl:variable name="master" select="ch:master(.)"/>
    <fo:page-sequence master-reference="{$master}" force-page-count="no-force">
      <xsl:copy-of select="@initial-page-number"/>
      <!-- The page numbers take the style of the page counter in the margin boxes. -->
      <xsl:variable name="format" select="index-of(('lower-roman', 'upper-roman', 'lower-alpha', 'upper-alpha', 'lower-latin', 'upper-latin'),
          string((key('page-definition', $name)//css:counter[@name = 'page']/@format)[1]))"/>
      <xsl:if test="exists($format)">
        <xsl:attribute name="format" select="('i', 'I', 'a', 'A', 'a', 'A')[$format]"/>
      </xsl:if>
      <xsl:for-each select="('any', 'first', 'left', 'right')">
        <xsl:variable name="d" select="ch:definition($name, if (. = 'any') then '' else .)"/>
        <xsl:variable name="id" select="concat($master, '-', .)"/>
        <xsl:for-each select="('top', 'bottom', 'left', 'right')">
          <xsl:variable name="side" select="."/>
          <xsl:variable name="boxes" select="$d/css:margin-box[starts-with(@name, concat($side, '-')) or @name = $side]"/>
          <xsl:if test="$boxes">
            <fo:static-content flow-name="{$id}-{$side}">
              <xsl:call-template name="margin-boxes">
                <xsl:with-param name="side" select="$side"/>
                <xsl:with-param name="boxes" select="$boxes"/>
              </xsl:call-template>
            </fo:static-content>
          </xsl:if>
        </xsl:for-each>
      </xsl:for-each>
      <fo:static-content flow-name="xsl-footnote-separator">
        <fo:block><fo:leader leader-pattern="rule" leader-length="30%" rule-thickness="0.5pt"/></fo:block>
      </fo:static-content>
      <fo:flow flow-name="xsl-region-body">
        <xsl:apply-templates select="node()"/>
        <xsl:if test="not(following-sibling::css:page-sequence)">
          <fo:block id="chemistry-last-page"/>
        </xsl:if>
      </fo:flow>
    </fo:page-sequence>
  </xsl:template>

  <!-- The boxes of a page side: across the top and bottom as the cells of one table row (left,
       center, right), down the left and right sides one under the other. -->
  <xsl:template name="margin-boxes">
    <xsl:param name="side"/>
    <xsl:param name="boxes"/>
    <fo:block-container height="100%" display-align="{if ($side = 'top') then 'after' else if ($side = 'bottom') then 'before' else 'center'}">
      <xsl:choose>
        <xsl:when test="$side = ('left', 'right')">
          <xsl:for-each select="$boxes">
            <xsl:call-template name="margin-box">
              <xsl:with-param name="box" select="."/>
              <xsl:with-param name="align" select="'center'"/>
            </xsl:call-template>
          </xsl:for-each>
        </xsl:when>
        <xsl:otherwise>
          <fo:table table-layout="fixed" width="100%">
            <fo:table-column column-width="proportional-column-width(1)" number-columns-repeated="3"/>
            <fo:table-body>
              <fo:table-row>
                <xsl:for-each select="('left', 'center', 'right')">
                  <fo:table-cell>
                    <xsl:call-template name="margin-box">
                      <xsl:with-param name="box" select="$boxes[@name = concat($side, '-', current())]"/>
                      <xsl:with-param name="align" select="."/>
                    </xsl:call-template>
                  </fo:table-cell>
                </xsl:for-each>
              </fo:table-row>
            </fo:table-body>
          </fo:table>
        </xsl:otherwise>
      </xsl:choose>
    </fo:block-container>
  </xsl:template>

  <xsl:template name="margin-box">
    <xsl:param name="box"/>
    <xsl:param name="align"/>
    <fo:block text-align="{$align}">
      <xsl:for-each select="$box/css:property">
        <xsl:call-template name="fo-property">
          <xsl:with-param name="name" select="@name"/>
          <xsl:with-param name="value" select="@value"/>
          <xsl:with-param name="block" select="true()"/>
        </xsl:call-template>
      </xsl:for-each>
      <xsl:apply-templates select="$box/node()[not(self::css:property)]"/>
    </fo:block>
  </xsl:template>

  <!-- ===================================================================== Elements -->
  <xsl:template match="*[@css:display = 'none']" priority="10"/>

  <xsl:template match="*[@css:display = ('block', 'inline-block', 'table-caption', '-oxy-changebar-start', 'run-in', 'flow-root')]
      | *[not(@css:display) and not(self::css:*)]">
    <fo:block>
      <xsl:call-template name="properties">
        <xsl:with-param name="block" select="true()"/>
      </xsl:call-template>
      <xsl:apply-templates select="css:string-set" mode="marker"/>
      <xsl:call-template name="content"/>
    </fo:block>
  </xsl:template>

  <!-- A root that is not a block is laid out in one. -->
  <xsl:template match="css:page-sequence/*[@css:display = 'inline' and not(self::css:*)]" priority="1">
    <fo:block>
      <xsl:next-match/>
    </fo:block>
  </xsl:template>

  <!-- A block that changes the direction lays out its lines in that direction. -->
  <xsl:template match="*[@css:display = ('block', 'inline-block', 'flow-root', 'list-item', 'table')][@css:direction][not(self::css:*)]" priority="2">
    <fo:block-container writing-mode="{if (@css:direction = 'rtl') then 'rl-tb' else 'lr-tb'}">
      <xsl:next-match/>
    </fo:block-container>
  </xsl:template>

  <!-- A block with a width or a height is laid out in a container of that size (a rotated one in
       its rotated container). -->
  <xsl:template match="*[@css:display = ('block', 'inline-block', 'flow-root')][@css:width or @css:height]
      [not(self::css:* or parent::css:reference-orientation-container)]" priority="1">
    <fo:block-container>
      <xsl:call-template name="size"/>
      <xsl:next-match/>
    </fo:block-container>
  </xsl:template>

  <xsl:template name="size">
    <xsl:call-template name="properties">
      <xsl:with-param name="only" select="('width', 'height')"/>
      <xsl:with-param name="except" select="'id'"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template match="*[@css:display = 'inline' and not(self::css:*)]">
    <fo:inline>
      <xsl:call-template name="properties"/>
      <xsl:apply-templates select="css:string-set" mode="marker"/>
      <xsl:call-template name="content"/>
    </fo:inline>
  </xsl:template>

  <!-- A footnote: the call stays in the text, the marker and the content go to the page foot. -->
  <xsl:template match="*[@css:float = 'footnote']" priority="5">
    <fo:footnote>
      <fo:inline>
        <xsl:apply-templates select="css:footnote-call"/>
      </fo:inline>
      <fo:footnote-body>
        <fo:block start-indent="0" text-indent="0" font-size="0.83em">
          <xsl:call-template name="properties"/>
          <xsl:apply-templates select="css:footnote-marker"/>
          <xsl:call-template name="content"/>
        </fo:block>
      </fo:footnote-body>
    </fo:footnote>
  </xsl:template>

  <!-- A list item: its marker in the label, its content in the body; an inside marker stays inline. -->
  <xsl:template match="*[@css:display = 'list-item' and not(self::css:*)]">
    <xsl:choose>
      <xsl:when test="ch:inherited(., 'list-style-position') = 'inside'">
        <fo:block>
          <xsl:call-template name="properties">
            <xsl:with-param name="block" select="true()"/>
          </xsl:call-template>
          <xsl:apply-templates select="css:string-set" mode="marker"/>
          <xsl:apply-templates select="css:marker"/>
          <xsl:call-template name="content"/>
        </fo:block>
      </xsl:when>
      <xsl:otherwise>
        <fo:list-block provisional-distance-between-starts="1.8em" provisional-label-separation="0.4em">
          <xsl:call-template name="properties">
            <xsl:with-param name="block" select="true()"/>
          </xsl:call-template>
          <fo:list-item>
            <fo:list-item-label end-indent="label-end()">
              <fo:block text-align="end">
                <xsl:apply-templates select="css:marker"/>
                <xsl:if test="@css:list-style-image and not(css:marker)">
                  <fo:external-graphic src="{@css:list-style-image}"/>
                </xsl:if>
              </fo:block>
            </fo:list-item-label>
            <fo:list-item-body start-indent="body-start()">
              <fo:block>
                <xsl:apply-templates select="css:string-set" mode="marker"/>
                <xsl:call-template name="content"/>
              </fo:block>
            </fo:list-item-body>
          </fo:list-item>
        </fo:list-block>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- A table; its caption goes in a block before it (fo:table-and-caption needs a patched renderer). -->
  <xsl:template match="*[@css:display = 'table' and not(self::css:*)]">
    <xsl:variable name="cells" select=".//*[@css:display = 'table-cell'][ch:table(.) is current()]"/>
    <xsl:variable name="columns" select="max((1, for $c in $cells return xs:integer($c/@css:table-column) + ch:span($c, 'colspan') - 1))"/>
    <fo:block>
      <xsl:call-template name="properties">
        <xsl:with-param name="block" select="true()"/>
        <xsl:with-param name="only" select="('margin-top', 'margin-bottom', 'margin-left', 'margin-right', 'page-break-before', 'page-break-after', 'break-before', 'break-after')"/>
      </xsl:call-template>
      <xsl:apply-templates select="*[@css:display = 'table-caption']"/>
      <fo:table width="{(@css:width, '100%')[1]}" table-layout="fixed">
        <xsl:call-template name="properties">
          <xsl:with-param name="block" select="true()"/>
          <xsl:with-param name="except" select="('margin-top', 'margin-bottom', 'margin-left', 'margin-right', 'page-break-before', 'page-break-after', 'break-before', 'break-after', 'width', 'id')"/>
        </xsl:call-template>
        <xsl:for-each select="1 to $columns">
          <fo:table-column column-number="{.}" column-width="proportional-column-width(1)"/>
        </xsl:for-each>
        <xsl:apply-templates select="*[@css:display = 'table-header-group']" mode="table"/>
        <xsl:apply-templates select="*[@css:display = 'table-footer-group']" mode="table"/>
        <xsl:choose>
          <xsl:when test="*[@css:display = 'table-row']">
            <fo:table-body>
              <xsl:apply-templates select="*[@css:display = ('table-row', 'table-row-group')]" mode="table"/>
            </fo:table-body>
          </xsl:when>
          <xsl:when test="*[@css:display = 'table-row-group']">
            <xsl:apply-templates select="*[@css:display = 'table-row-group']" mode="table"/>
          </xsl:when>
          <xsl:otherwise>
            <fo:table-body><fo:table-row><fo:table-cell><fo:block/></fo:table-cell></fo:table-row></fo:table-body>
          </xsl:otherwise>
        </xsl:choose>
      </fo:table>
    </fo:block>
  </xsl:template>

  <!-- The table a cell belongs to. -->
  <xsl:function name="ch:table" as="element()?">
    <xsl:param name="cell" as="element()"/>
    <xsl:sequence select="$cell/ancestor::*[@css:display = 'table'][1]"/>
  </xsl:function>

  <xsl:function name="ch:span" as="xs:integer">
    <xsl:param name="cell" as="element()"/>
    <xsl:param name="name" as="xs:string"/>
    <xsl:sequence select="if ($cell/@*[local-name() = $name] castable as xs:integer) then xs:integer($cell/@*[local-name() = $name]) else 1"/>
  </xsl:function>

  <xsl:template match="*[@css:display = 'table-header-group']" mode="table">
    <fo:table-header>
      <xsl:apply-templates select="*[@css:display = 'table-row']" mode="table"/>
    </fo:table-header>
  </xsl:template>

  <xsl:template match="*[@css:display = 'table-footer-group']" mode="table">
    <fo:table-footer>
      <xsl:apply-templates select="*[@css:display = 'table-row']" mode="table"/>
    </fo:table-footer>
  </xsl:template>

  <xsl:template match="*[@css:display = 'table-row-group']" mode="table">
    <xsl:choose>
      <xsl:when test="parent::*[@css:display = 'table-row-group']">
        <xsl:apply-templates select="*[@css:display = 'table-row']" mode="table"/>
      </xsl:when>
      <xsl:otherwise>
        <fo:table-body>
          <xsl:apply-templates select="*[@css:display = 'table-row']" mode="table"/>
        </fo:table-body>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*[@css:display = 'table-row']" mode="table">
    <fo:table-row>
      <xsl:call-template name="properties">
        <xsl:with-param name="block" select="true()"/>
      </xsl:call-template>
      <xsl:for-each select="*[@css:display = 'table-cell']">
        <fo:table-cell>
          <xsl:if test="@css:table-column">
            <xsl:attribute name="column-number" select="@css:table-column"/>
          </xsl:if>
          <xsl:if test="ch:span(., 'colspan') > 1">
            <xsl:attribute name="number-columns-spanned" select="ch:span(., 'colspan')"/>
          </xsl:if>
          <xsl:if test="ch:span(., 'rowspan') > 1">
            <xsl:attribute name="number-rows-spanned" select="ch:span(., 'rowspan')"/>
          </xsl:if>
          <xsl:call-template name="properties">
            <xsl:with-param name="block" select="true()"/>
            <xsl:with-param name="only" select="('padding-top', 'padding-right', 'padding-bottom', 'padding-left',
                'border-top-width', 'border-right-width', 'border-bottom-width', 'border-left-width',
                'border-top-style', 'border-right-style', 'border-bottom-style', 'border-left-style',
                'border-top-color', 'border-right-color', 'border-bottom-color', 'border-left-color',
                'background-color', 'vertical-align')"/>
          </xsl:call-template>
          <fo:block>
            <xsl:call-template name="properties">
              <xsl:with-param name="block" select="true()"/>
              <xsl:with-param name="except" select="('padding-top', 'padding-right', 'padding-bottom', 'padding-left',
                  'border-top-width', 'border-right-width', 'border-bottom-width', 'border-left-width',
                  'border-top-style', 'border-right-style', 'border-bottom-style', 'border-left-style',
                  'border-top-color', 'border-right-color', 'border-bottom-color', 'border-left-color',
                  'background-color', 'vertical-align', 'id')"/>
            </xsl:call-template>
            <xsl:apply-templates select="css:string-set" mode="marker"/>
            <xsl:call-template name="content"/>
          </fo:block>
        </fo:table-cell>
      </xsl:for-each>
    </fo:table-row>
  </xsl:template>

  <!-- Rows and cells outside a table are laid out as blocks. -->
  <xsl:template match="*[@css:display = ('table-row', 'table-cell', 'table-row-group', 'table-header-group', 'table-footer-group')]">
    <fo:block>
      <xsl:call-template name="properties">
        <xsl:with-param name="block" select="true()"/>
      </xsl:call-template>
      <xsl:call-template name="content"/>
    </fo:block>
  </xsl:template>

  <xsl:template match="*[@css:display = ('table-column', 'table-column-group')]"/>

  <xsl:template match="svg:svg" priority="20" xmlns:svg="http://www.w3.org/2000/svg">
    <fo:instream-foreign-object>
      <xsl:copy-of select="."/>
    </fo:instream-foreign-object>
  </xsl:template>

  <!-- The content of an element: what its content property gives, else its children, in a link
       when it has one. -->
  <xsl:template name="content">
    <xsl:variable name="children" select="if (css:content-on-element) then (css:before, css:content-on-element, css:after)
        else node()[not(self::css:string-set or self::css:marker or self::css:footnote-call or self::css:footnote-marker)]"/>
    <xsl:choose>
      <xsl:when test="@css:link and not(ancestor::*[@css:link = current()/@css:link])">
        <fo:basic-link>
          <xsl:choose>
            <xsl:when test="starts-with(@css:link, '#')">
              <xsl:attribute name="internal-destination" select="substring(@css:link, 2)"/>
            </xsl:when>
            <xsl:otherwise>
              <xsl:attribute name="external-destination" select="concat('url(', @css:link, ')')"/>
            </xsl:otherwise>
          </xsl:choose>
          <xsl:apply-templates select="$children"/>
        </fo:basic-link>
      </xsl:when>
      <xsl:otherwise>
        <xsl:apply-templates select="$children"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- ===================================================================== Generated content -->
  <xsl:template match="css:before | css:after | css:marker | css:footnote-call | css:footnote-marker
      | css:content-on-element | css:first-letter | css:first-line">
    <fo:inline>
      <xsl:call-template name="properties"/>
      <xsl:apply-templates select="node()[not(self::css:bookmark-label)]"/>
    </fo:inline>
  </xsl:template>

  <xsl:template match="css:before[@css:display = 'block'] | css:after[@css:display = 'block']" priority="2">
    <fo:block>
      <xsl:call-template name="properties">
        <xsl:with-param name="block" select="true()"/>
      </xsl:call-template>
      <xsl:apply-templates select="node()[not(self::css:bookmark-label)]"/>
    </fo:block>
  </xsl:template>

  <xsl:template match="css:text">
    <xsl:choose>
      <xsl:when test="@css:*">
        <fo:inline>
          <xsl:call-template name="properties"/>
          <xsl:value-of select="."/>
        </fo:inline>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="."/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="css:counter[@name = 'page']">
    <fo:page-number/>
  </xsl:template>

  <xsl:template match="css:counter[@name = 'pages']">
    <fo:page-number-citation-last ref-id="chemistry-last-page"/>
  </xsl:template>

  <xsl:template match="css:counter">
    <xsl:value-of select="@value"/>
  </xsl:template>

  <xsl:template match="css:target-counter">
    <fo:page-number-citation ref-id="{@url-fragment}"/>
  </xsl:template>

  <!-- An image, at the width and height of its element (a number is in pixels, as HTML gives it). -->
  <xsl:template match="css:uri">
    <xsl:variable name="owner" select="ancestor::*[not(self::css:*)][1]"/>
    <fo:external-graphic src="url('{@uri}')">
      <xsl:for-each select="$owner/(@css:width, @css:height)">
        <xsl:attribute name="content-{local-name()}" select="if (. castable as xs:decimal) then concat(., 'px') else string(.)"/>
      </xsl:for-each>
      <xsl:if test="$owner/@css:width and $owner/@css:height">
        <xsl:attribute name="scaling">non-uniform</xsl:attribute>
      </xsl:if>
    </fo:external-graphic>
  </xsl:template>

  <xsl:template match="css:leader">
    <fo:leader leader-pattern="{if (@pattern = '.') then 'dots' else if (@pattern = ' ') then 'space' else 'use-content'}">
      <xsl:if test="not(@pattern = ('.', ' '))">
        <xsl:value-of select="@pattern"/>
      </xsl:if>
    </fo:leader>
  </xsl:template>

  <xsl:template match="css:content">
    <xsl:variable name="owner" select="ancestor::*[not(self::css:*)][1]"/>
    <xsl:value-of select="ch:text($owner)"/>
  </xsl:template>

  <!-- string(name): the value that string-set gave it on the page. -->
  <xsl:template match="css:string">
    <fo:retrieve-marker retrieve-class-name="{@name}" retrieve-boundary="document"
        retrieve-position="{if (@position = 'last') then 'last-ending-within-page' else 'first-including-carryover'}"/>
  </xsl:template>

  <xsl:template match="css:string-set" mode="marker">
    <fo:marker marker-class-name="{@name}">
      <xsl:value-of select="ch:generated-text(.)"/>
    </fo:marker>
  </xsl:template>

  <xsl:template match="css:reference-orientation-container | css:reference-orientation-container-pmb">
    <fo:block-container reference-orientation="{@reference-orientation}">
      <xsl:for-each select="*[1]">
        <xsl:call-template name="size"/>
      </xsl:for-each>
      <fo:block>
        <xsl:apply-templates select="node()"/>
      </fo:block>
    </fo:block-container>
  </xsl:template>

  <xsl:template match="css:string-set | css:bookmark-label | css:form-control | css:changebar-end
      | css:*[starts-with(local-name(), 'oxy-pdf-meta')] | css:pages"/>

  <!-- The text of an element without the content that the stylesheets generated. -->
  <xsl:function name="ch:text" as="xs:string">
    <xsl:param name="element" as="element()?"/>
    <xsl:sequence select="normalize-space(string-join($element//text()[not(ancestor::css:*[ancestor::* intersect $element])], ''))"/>
  </xsl:function>

  <!-- The text of a generated element: its strings, counters and the content() it copies. -->
  <xsl:function name="ch:generated-text" as="xs:string">
    <xsl:param name="generated" as="element()"/>
    <xsl:sequence select="normalize-space(string-join(for $item in $generated/* return
        if ($item/self::css:content) then ch:text($generated/ancestor::*[not(self::css:*)][1])
        else if ($item/self::css:counter) then string($item/@value) else string($item), ''))"/>
  </xsl:function>

  <!-- The value of an inherited property on an element. -->
  <xsl:function name="ch:inherited" as="xs:string?">
    <xsl:param name="element" as="element()"/>
    <xsl:param name="name" as="xs:string"/>
    <xsl:sequence select="($element/ancestor-or-self::*/@css:*[local-name() = $name])[last()]"/>
  </xsl:function>

  <!-- ===================================================================== Bookmarks -->
  <!-- The bookmarked elements, in document order, nested by their bookmark-level; an element without
       one is a level below its nearest bookmarked ancestor. -->
  <xsl:template name="bookmarks">
    <xsl:param name="items" as="element()*"/>
    <xsl:variable name="top" select="min(for $item in $items return ch:bookmark-level($item))"/>
    <xsl:for-each-group select="$items" group-starting-with="*[ch:bookmark-level(.) = $top]">
      <xsl:choose>
        <xsl:when test="ch:bookmark-level(.) = $top">
          <fo:bookmark internal-destination="{ch:id(.)}">
            <fo:bookmark-title>
              <xsl:value-of select="ch:generated-text((css:bookmark-label | css:before/css:bookmark-label)[1])"/>
            </fo:bookmark-title>
            <xsl:call-template name="bookmarks">
              <xsl:with-param name="items" select="current-group()[position() > 1]"/>
            </xsl:call-template>
          </fo:bookmark>
        </xsl:when>
        <xsl:otherwise>
          <xsl:call-template name="bookmarks">
            <xsl:with-param name="items" select="current-group()"/>
          </xsl:call-template>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:for-each-group>
  </xsl:template>

  <xsl:function name="ch:bookmark-level" as="xs:integer">
    <xsl:param name="element" as="element()"/>
    <xsl:sequence select="if ($element/@css:bookmark-level castable as xs:integer) then xs:integer($element/@css:bookmark-level)
        else count($element/ancestor::*[css:bookmark-label | css:before/css:bookmark-label]) + 1"/>
  </xsl:function>

  <!-- The id of an element in the FO: its own, else a generated one. -->
  <xsl:function name="ch:id" as="xs:string">
    <xsl:param name="element" as="element()"/>
    <xsl:sequence select="($element/@id, $element/@xml:id, generate-id($element))[1]"/>
  </xsl:function>

  <!-- ===================================================================== Properties -->
  <xsl:template name="properties">
    <xsl:param name="block" select="false()"/>
    <xsl:param name="only" select="()"/>
    <xsl:param name="except" select="()"/>
    <xsl:if test="not(self::css:*) and (@id or @xml:id or css:bookmark-label or css:before/css:bookmark-label) and not('id' = $except)">
      <xsl:attribute name="id" select="ch:id(.)"/>
    </xsl:if>
    <xsl:if test="@xml:lang or @lang">
      <xsl:attribute name="language" select="substring-before(concat((@xml:lang, @lang)[1], '-'), '-')"/>
    </xsl:if>
    <xsl:copy-of select="@chfox:inch"/>
    <xsl:for-each select="@css:*[(empty($only) or local-name() = $only) and not(local-name() = $except)]">
      <xsl:call-template name="fo-property">
        <xsl:with-param name="name" select="local-name()"/>
        <xsl:with-param name="value" select="string(.)"/>
        <xsl:with-param name="block" select="$block"/>
      </xsl:call-template>
    </xsl:for-each>
  </xsl:template>

  <!-- A CSS property as the FO properties that render it. -->
  <xsl:template name="fo-property">
    <xsl:param name="name" as="xs:string"/>
    <xsl:param name="value" as="xs:string"/>
    <xsl:param name="block" select="false()"/>
    <xsl:choose>
      <xsl:when test="$name = $same-name">
        <xsl:attribute name="{$name}" select="$value"/>
      </xsl:when>
      <xsl:when test="$name = ('margin-top', 'margin-bottom') and $block">
        <xsl:choose>
          <xsl:when test="$drop-block-margins-at-page-boundary">
            <xsl:attribute name="{if ($name = 'margin-top') then 'space-before' else 'space-after'}" select="$value"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:attribute name="{if ($name = 'margin-top') then 'space-before' else 'space-after'}" select="$value"/>
            <xsl:attribute name="{if ($name = 'margin-top') then 'space-before.conditionality' else 'space-after.conditionality'}">retain</xsl:attribute>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:when>
      <xsl:when test="$name = ('page-break-before', 'page-break-after', 'break-before', 'break-after') and $block">
        <xsl:variable name="break" select="if ($value = ('always', 'page')) then 'page' else if ($value = 'left') then 'even-page'
            else if ($value = 'right') then 'odd-page' else ()"/>
        <xsl:if test="$break">
          <xsl:attribute name="{if (ends-with($name, 'before')) then 'break-before' else 'break-after'}" select="$break"/>
        </xsl:if>
        <xsl:if test="$value = 'avoid'">
          <xsl:attribute name="{if (ends-with($name, 'before')) then 'keep-with-previous.within-page' else 'keep-with-next.within-page'}">always</xsl:attribute>
        </xsl:if>
      </xsl:when>
      <xsl:when test="$name = ('page-break-inside', 'break-inside') and $value = 'avoid' and $block">
        <xsl:attribute name="keep-together.within-page">always</xsl:attribute>
      </xsl:when>
      <xsl:when test="$name = 'text-decoration-line' and $value != 'none'">
        <xsl:attribute name="text-decoration" select="$value"/>
      </xsl:when>
      <xsl:when test="$name = 'text-transform' and $value = ('uppercase', 'lowercase', 'capitalize')">
        <xsl:attribute name="text-transform" select="$value"/>
      </xsl:when>
      <xsl:when test="$name = 'vertical-align'">
        <xsl:choose>
          <xsl:when test="$block">
            <xsl:attribute name="display-align" select="if ($value = 'top') then 'before' else if ($value = 'bottom') then 'after' else 'center'"/>
          </xsl:when>
          <xsl:when test="$value = ('sub', 'super')">
            <xsl:attribute name="baseline-shift" select="$value"/>
          </xsl:when>
        </xsl:choose>
      </xsl:when>
      <xsl:when test="$name = 'hyphens' and $value = 'auto'">
        <xsl:attribute name="hyphenate">true</xsl:attribute>
      </xsl:when>
      <xsl:when test="$name = ('width', 'height') and not($block)">
        <xsl:attribute name="{if ($name = 'width') then 'inline-progression-dimension' else 'block-progression-dimension'}" select="$value"/>
      </xsl:when>
      <xsl:when test="$name = 'column-span' and $value = 'all' and $block">
        <xsl:attribute name="span">all</xsl:attribute>
      </xsl:when>
      <xsl:when test="$name = 'border-spacing' and $block">
        <xsl:attribute name="border-separation" select="$value"/>
      </xsl:when>
      <xsl:when test="$name = 'border-collapse' and $block">
        <xsl:attribute name="border-collapse" select="$value"/>
      </xsl:when>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
